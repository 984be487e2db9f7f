package de.obvetec.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * A group of properties. The group holds all properties whose keys start with the group name
 * followed by a dot, with that prefix removed; e.g. the group "calendar" of "calendar.de.name=de"
 * holds "de.name=de". A group without a name holds all properties.
 * Groups can be nested: the sub group "de" of the group above holds "name=de".
 */
public class PropertiesGroup {

    /** the properties of this group, keys without the group prefix */
    protected final Map<String, String> properties = new HashMap<String, String>();

    /** parsed values already returned by getTyped, by property key */
    protected final Map<String, Object> typedProperties = Collections.synchronizedMap(new HashMap<String, Object>());

    /** names of all sub groups; null if they have to be collected again */
    protected volatile Set<String> allSubGroupNames;

    /** sub groups already handed out, by group name */
    protected final Map<String, PropertiesGroup> subGroups = Collections.synchronizedMap(new HashMap<String, PropertiesGroup>());

    /**
     * Parser to convert a property value into a typed value.
     * @param <T> the type of the parsed value
     */
    public interface TypedPropertyParser<T> {

        /**
         * @param value the property value, never null
         * @return the parsed value
         */
        T parse(String value);
    }

    /**
     * Creates a new group of properties.
     * @param parentProperties the properties to take the group from
     * @param groupName the group name or null for all properties
     */
    public PropertiesGroup(Properties parentProperties, String groupName) {
        loadFromProperties(parentProperties, groupName);
    }

    /**
     * Creates a new group of properties.
     * @param parentProperties the properties to take the group from
     * @param groupName the group name or null for all properties
     */
    public PropertiesGroup(Map<String, String> parentProperties, String groupName) {
        loadFromMap(parentProperties, groupName);
    }

    /**
     * Adds the properties of the group with the given name to this group.
     * @param parentProperties the properties to take the group from
     * @param groupName the group name or null for all properties
     */
    protected void loadFromProperties(Properties parentProperties, String groupName) {
        // stringPropertyNames also covers the defaults of the properties and skips keys and values
        // which are no strings.
        final String prefix = getPrefix(groupName);
        for (String key : parentProperties.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                properties.put(key.substring(prefix.length()), parentProperties.getProperty(key));
            }
        }
    }

    /**
     * Adds the properties of the group with the given name to this group.
     * @param parentProperties the properties to take the group from
     * @param groupName the group name or null for all properties
     */
    protected void loadFromMap(Map<String, String> parentProperties, String groupName) {
        final String prefix = getPrefix(groupName);
        for (Map.Entry<String, String> entry : parentProperties.entrySet()) {
            final String key = entry.getKey();
            if (key.startsWith(prefix)) {
                properties.put(key.substring(prefix.length()), entry.getValue());
            }
        }
    }

    /**
     * @return the key prefix of the group, empty for no group name
     */
    private static String getPrefix(String groupName) {
        return groupName == null ? "" : groupName + ".";
    }

    /**
     * Returns a property value or null
     * @param name the property name within this group
     * @return the value or null
     */
    public String get(String name) {
        return properties.get(name);
    }

    /**
     * Returns a property value or the given default value
     * @param name the property name within this group
     * @param def the default value
     * @return the value or the default value if there is no such property
     */
    public String get(String name, String def) {
        // Goes through get(name), so a subclass guarding get also guards this lookup.
        final String value = get(name);
        return value != null ? value : def;
    }

    /**
     * Returns a property value found by a name which may differ in case.
     * An exact match is preferred, otherwise the first property found ignoring case is taken.
     * @param name the property name within this group
     * @return the value or null
     */
    public String getIgnoreCase(String name) {
        final String value = properties.get(name);
        if (value != null || name == null) {
            return value;
        }
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (name.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Returns a parsed property value. The value is parsed once and then kept until the group changes.
     * @param key the property name within this group
     * @param defaultValue the value returned if there is no such property
     * @param parser the parser for the property value
     * @return the parsed value or the default value
     */
    @SuppressWarnings("unchecked")
    public <T> T getTyped(String key, T defaultValue, TypedPropertyParser<T> parser) {
        // The default value is not kept, so other callers may use other defaults.
        if (typedProperties.containsKey(key)) {
            return (T) typedProperties.get(key);
        }
        final String value = properties.get(key);
        if (value == null) {
            return defaultValue;
        }
        final T typedValue = parser.parse(value);
        typedProperties.put(key, typedValue);
        return typedValue;
    }

    /**
     * Returns a sub group of this group. Sub groups are created once and then kept.
     * @param groupName the name of the sub group
     * @return the sub group, empty if there are no properties for it
     */
    public PropertiesGroup getPropertiesGroup(String groupName) {
        synchronized (subGroups) {
            PropertiesGroup subGroup = subGroups.get(groupName);
            if (subGroup == null) {
                subGroup = new PropertiesGroup(properties, groupName);
                subGroups.put(groupName, subGroup);
            }
            return subGroup;
        }
    }

    /**
     * Returns the names of all sub groups, i.e. the part before the first dot of every property
     * name containing a dot.
     * @return the names of the sub groups
     */
    public Set<String> getAllSubGroupNames() {
        Set<String> names = allSubGroupNames;
        if (names == null) {
            names = new HashSet<String>();
            for (String key : properties.keySet()) {
                final int index = key.indexOf('.');
                if (index >= 0) {
                    names.add(key.substring(0, index));
                }
            }
            names = Collections.unmodifiableSet(names);
            allSubGroupNames = names;
        }
        return names;
    }

    /**
     * @return all properties of this group including those of the sub groups
     */
    public Set<Map.Entry<String, String>> getAllPropertyNames() {
        return Collections.unmodifiableSet(properties.entrySet());
    }

    /**
     * @return the properties of this group which don't belong to a sub group (names without a dot)
     */
    public Set<Map.Entry<String, String>> getEntries() {
        final Set<Map.Entry<String, String>> entries = new HashSet<Map.Entry<String, String>>();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (entry.getKey().indexOf('.') < 0) {
                entries.add(new AbstractMap.SimpleImmutableEntry<String, String>(entry));
            }
        }
        return entries;
    }

    /**
     * @return whether this group holds no properties
     */
    public boolean isEmpty() {
        return properties.isEmpty();
    }

    /**
     * Adds all properties of the given group to this group. Properties with equal names are overwritten.
     * @param group the group to add
     */
    public void addAll(PropertiesGroup group) {
        properties.putAll(group.properties);
        // Values derived from the former properties are collected again when needed.
        typedProperties.clear();
        allSubGroupNames = null;
        subGroups.clear();
    }
}
