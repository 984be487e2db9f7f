package de.obvetec.util;

import java.util.HashMap;
import java.util.Map;

public class IdGenerator {

    /**
     * The registry is guarded by locking on the map itself.
     */
    private static final Map<String, IdGenerator> name2gen = new HashMap<String, IdGenerator>();
    
    private long lastId = 0;
    
    private IdValidator validator = null;
    
    /**
     * Held as a long so the range check compares in long arithmetic.
     */
    private static final long MAX_INT_VALUE = Integer.MAX_VALUE;

    
    /**
     * Only looks up a generator and never creates one. An unknown name throws
     * IllegalStateException.
     */
    public static IdGenerator getInstance(String name) {
        IdGenerator instance;
        synchronized (name2gen) {
            instance = name2gen.get(name);   
        }
        if(instance == null) {
            throw new IllegalStateException( "An Id generator with " + name + " was not initialized." );
        }
        return instance;
    }
    
    /**
     * Inits id generator, that does not validate new ids,
     * and start generation at <code>lastId + 1</code>.
     * 
     * @param name of the id generator - must be unique
     * @param lastId to continue generation with <code>lastId + 1</code>.
     * @return the new created generator.
     */
    public static IdGenerator initGenerator(String name, long lastId) {
        // A duplicate name throws IllegalStateException. The generator is constructed before the
        // check, so an initializer is queried even when the name is taken.
        return addNewGenerator( name, new IdGenerator( lastId ) );
    }
    
    /**
     * Inits id generator that validates generated ids,
     * and start generation at <code>lastId + 1</code>.
     * 
     * @param name of the id generator - must be unique
     * @param lastId to continue generation with <code>lastId + 1</code>.
     * @param validator to validate generated ids (id free or taken).
     * @return the new created generator.
     */
    public static IdGenerator initGenerator(String name, long lastId, IdValidator validator) {
        return addNewGenerator( name, new IdGenerator( lastId, validator ) );
    }
    
    
    /**
     * Inits id generator, that does not validate new ids,
     * and start generation at <code>lastId + 1</code>.
     * 
     * @param name of the id generator - must be unique
     * @param initializer provides the last id to continue generation with.
     * @return the new created generator.
     */
    public static IdGenerator initGenerator(String name, IdInitializer initializer) {
        return addNewGenerator( name, new IdGenerator( initializer ) );
    }
    
    /**
     * Inits id generator that validates generated ids,
     * and start generation at <code>lastId + 1</code>.
     * 
     * @param name of the id generator - must be unique
     * @param initializer provides the last id to continue generation with.
     * @param validator to validate generated ids (id free or taken).
     * @return the new created generator.
     */
    public static IdGenerator initGenerator(String name, IdInitializer initializer, IdValidator validator) {
        return addNewGenerator( name, new IdGenerator( initializer, validator ) );
    }
    
    
    
    
    private IdGenerator(long lastId) {
        this.lastId = lastId;        
    }
    
    private IdGenerator(long lastId, IdValidator validator) {
        this(lastId);
        this.validator = validator;
    }
    
    /**
     * The initializer is asked exactly once, here at construction.
     */
    private IdGenerator(IdInitializer initializer) {
        this(initializer.getLastId());
    }
    
    private IdGenerator(IdInitializer initializer, IdValidator validator) {
        this(initializer.getLastId());
        this.validator = validator;
    }
    
    private static IdGenerator addNewGenerator(String name, IdGenerator newGenerator) {
        synchronized (name2gen) {
            // The check and the put happen under one lock, so two concurrent inits of one name
            // cannot both register.
            if(name2gen.containsKey( name )) {
                throw new IllegalStateException( "Id generator " + name + " was already initialized." );
            }
            name2gen.put( name, newGenerator );
        }
        return newGenerator;
    }
    
    /**
     * Returns the removed generator, or null if the name was unknown. The name can then be
     * initialized again, while holders of the old instance keep using it.
     */
    public static IdGenerator removeGenerator(String name) {
        synchronized (name2gen) {
            return name2gen.remove( name );
        }
    }
    
    
    
    /**
     * Gets the next id from generator.
     * @return the next id.
     */
    public synchronized long getNextId() {
        // The increment comes before validation, so the first id is lastId + 1. For example, with
        // lastId 10 and 11 reported taken, 12 is returned. The validator runs under this
        // instance's lock, and the loop does not end until it reports an id as free.
        do{
            lastId++;
        }while(validator != null && validator.isFree( lastId ) == false);
        return lastId;  
    }
    
    /**
     * Gets the next id from generator.
     * @return the next id.
     */
    public int getNextIntId() {        
        long nextId = getNextId();
        // The check runs after the id is consumed. For example, lastId Integer.MAX_VALUE gives
        // 2147483648 and throws. Every later call throws too until setLastId lowers the counter.
        if(nextId > MAX_INT_VALUE) {
            throw new IllegalStateException( "new generated Id is larger then max integer" );
        }
        return (int) nextId;
    }
    
    /**
     * The next id will be lastId + 1. Moving the counter backward reissues ids unless a validator
     * rejects them.
     */
    public synchronized void setLastId(long lastId) {
        this.lastId = lastId;
    }
    
    
    public interface IdValidator{
        boolean isFree(long id);
    }
    
    public interface IdInitializer{
        long getLastId();
    }
}
