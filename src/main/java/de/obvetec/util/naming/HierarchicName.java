/*
 * Models a path of named segments, each of which can carry an array index: a relative offset, an
 * absolute index, a definition marker or an all-elements marker. Names are parsed from delimited
 * strings by fillElements, built from a parent plus one segment, or cut out of another name as
 * views. Views share the Element array and differ only in their startIndex/endIndex window, and
 * most derived names also share Element objects. makeAbsoluteName resolves a relative name and
 * ".." against this name's parent, then fills its relative and definition indexes from this name's
 * absolute ones. createIndexReference goes the other way, turning this name's indexes into
 * relative offsets on a cloned definition name.
 */
package de.obvetec.util.naming;

import de.obvetec.util.ErrorLogger;
import de.obvetec.util.Strings;

import java.util.ArrayList;
import java.util.List;

public class HierarchicName {

	private static final ErrorLogger logger = ErrorLogger.getLogger(HierarchicName.class);

	private static final String DELIMITER = "/";
	/**
	 * A segment with this name steps one level up in appendElement; if it carries an index, it
	 * moves to a sibling entry of the same array instead.
	 */
	private static final String PARENT_NAME = "..";
	
	/**
	 * Absolute with zero elements, so toString yields just the delimiter "/".
	 */
	public static final HierarchicName ROOT = new HierarchicName(true, new Element[0]);
	
    /**
     * One path segment. When isArray is set, isRelativeIndex and arrayIndex together encode a
     * signed relative offset, an absolute index of at least 0, or, with isRelativeIndex false, one
     * of the ARRAY_DEFINITION or ARRAY_ALL_ELEMENTS sentinels.
     */
    private static class Element implements Cloneable {

    	String name;
		boolean isArray = false;
		boolean isRelativeIndex = true;
		int arrayIndex = 0;
		
        public Element(String localName)
        {
            this.name = localName;
        }
        
        public Element(Element element)
        {
            this.name = element.name;
            this.isArray = element.isArray;
            this.isRelativeIndex = element.isRelativeIndex;
            this.arrayIndex = element.arrayIndex;
        }

        @Override
        protected Element clone() {
            try {
	            return (Element)super.clone();
			} catch (CloneNotSupportedException e) {
	            logger.error(e.getMessage(), e);
				throw new RuntimeException(e);
			}
        }

        public String getName() {
        	return this.name;
        }
        
        int getIndex() {
        	return this.arrayIndex;
        }
        
        boolean isArray() {
        	return this.isArray;
        }
        
        void setArrayIndex(int index, boolean relative) {
        	this.isArray = true;
        	this.isRelativeIndex = relative;
        	this.arrayIndex = index;
        }
        
        /**
         * Applies another element's index to this one. A relative offset is added to the current
         * index, and a definition marker is first reset to relative 0 so the marker value is not
         * summed. An absolute index replaces the current one. Example: b/3 with +1 gives b/4, and
         * b/3 with 7 gives b/7.
         */
        void setArrayIndex(Element element) {
        	if(!isArray || !element.isArray) throw new IllegalStateException("elements are not array elements");
        	if(element.isRelativeArrayIndex())
        	{
        		if(isDefinitionArrayElement())
        		{
        			logger.warn("changed definition name to relative index name");
        			this.isRelativeIndex = true;
        			this.arrayIndex = 0;
        		}
        		this.arrayIndex += element.arrayIndex;
        		if(!this.isRelativeIndex && this.arrayIndex < 0) logger.warn("absolute index in HierarchicName is less then 0");
        	}
        	else
        	{
        		this.arrayIndex = element.arrayIndex;
        		this.isRelativeIndex = false;
        	}
        }

        public String toString() {
        	return toString(DELIMITER);
        }
        
        public String toString(String delim) {
        	if(this.isArray)
        	{
        		StringBuilder sb = new StringBuilder(this.name);
        		sb.append(delim);
        		if(!isDefinitionArrayElement())
        		{
	        		if(isAllArrayElements()) sb.append('*');
	        		else
	        		{
	        			if(isRelativeArrayIndex() && arrayIndex >= 0) sb.append('+');
	        			sb.append(this.arrayIndex);
	        		}
        		}
        		return sb.toString();
        	}
        	else
        	{
        		return this.name;
        	}
        }
        
        /**
         * Hashes only the name, which stays consistent with equals because equal elements always
         * have equal names.
         */
        @Override
        public int hashCode() {
        	return this.name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
        	if(!(obj instanceof Element)) return false;
        	Element elem = (Element)obj;
        	if(!this.name.equals(elem.name)
        		|| this.isArray != elem.isArray) return false;
        	// Index and relativity count only for array elements, so plain names compare by name
        	// alone.
        	if(this.isArray)
        	{
        		if(this.arrayIndex != elem.arrayIndex) return false;
        		if(this.isRelativeIndex != elem.isRelativeIndex) return false;
        	}
        	return true;
        }

    	/**
    	 * Requires arrayIndex >= 0, so the negative sentinels never count as absolute indexes.
    	 */
    	private boolean isAbsoluteArrayIndex() {
    		return !this.isRelativeIndex && this.arrayIndex >= 0;
    	}
    	
    	private boolean isRelativeArrayIndex() {
    		return this.isRelativeIndex;
    	}
    	
    	private boolean isDefinitionArrayElement() {
    		return !this.isRelativeIndex && this.arrayIndex == ARRAY_DEFINITION;
    	}
    	
    	private boolean isAllArrayElements() {
    		return !this.isRelativeIndex && this.arrayIndex == ARRAY_ALL_ELEMENTS;
    	}
    }
	
	@Override
	public HierarchicName clone() {
		// Deep-copies only the elements inside this name's window, so the copy starts at 0 and can
		// be mutated without touching names that share the originals.
		Element[] newElements = new Element[this.depth()];
		for(int i = 0; i < newElements.length; i++) {
			newElements[i] = this.getNameElement(i).clone();
		}
		return new HierarchicName(this.isAbsolute, newElements);
	}

	private final boolean isAbsolute;
	/**
	 * May be shared with other HierarchicName views; only the slots from startIndex up to endIndex
	 * (exclusive) belong to this name.
	 */
	private final Element[] names;
	private final int startIndex;
	private final int endIndex;
	
	/**
	 * Both sentinels are negative, so they cannot collide with absolute indexes, which are at
	 * least 0.
	 */
	private static final int ARRAY_DEFINITION = -1;
	private static final int ARRAY_ALL_ELEMENTS = -2;
	
	/**
	 * Private constructor from array elements (names), for internal use only
	 * @param isAbsolute
	 * @param names
	 */
	private HierarchicName(boolean isAbsolute, Element... names) {
		this.isAbsolute = isAbsolute;
		this.startIndex = 0;
		this.endIndex = names.length;
		// The array is copied so the caller's array is not aliased, but the Element objects in it
		// are still shared.
		this.names = new Element[endIndex];
		System.arraycopy(names, 0, this.names, 0, endIndex);
	}
	
	/**
	 * Creates a new HierarchicName based on a parent HierarchicName (which should not be null)
	 * @param parentName
	 * @param localName
	 */
	public HierarchicName(HierarchicName parentName, String localName) {
		// A null parent yields an absolute one-element name.
		if (parentName == null) // defaults to root name
		{
			this.isAbsolute = true;
			this.names = new Element[]{new Element(localName)};
			this.startIndex = 0;
			this.endIndex = 1;
		}
		else
		{
			this.isAbsolute = parentName.isAbsolute;
			this.startIndex = 0;
			this.endIndex = parentName.depth() + 1; // one Element more than parent depth
			this.names = new Element[endIndex];
			// Copies element references from the parent's window only, so parent and child share
			// those Element objects.
			System.arraycopy(parentName.names, parentName.startIndex, this.names, 0, parentName.depth());
			this.names[endIndex - 1] = new Element(localName);
		}
	}

	/**
	 * Creates a new HierarchicName based on a parent HierarchicName (which should not be null)
	 * and an index based element.
	 * @param parentName
	 * @param localName
	 */
	public HierarchicName(HierarchicName parentName, String localName, int index, boolean isRelativeIndex)
	{
		this(parentName, localName);
		// Only the freshly created last element is indexed, so the parent's elements are left
		// unchanged.
		this.names[endIndex - 1].setArrayIndex(index, isRelativeIndex);
	}

	/**
	 * Creates a new HierarchicName based on a parent HierarchicName (which should not be null)
	 * and an index based element.
	 * @param parentName
	 * @param localName
	 */
	public HierarchicName(HierarchicName parentName, String localName, boolean isArrayElement)
	{
		this(parentName, localName);
		if(isArrayElement)
		{
			// Marks the new segment as an array definition, which renders as "name/" with no
			// index.
			this.names[endIndex - 1].setArrayIndex(ARRAY_DEFINITION, false);
		}
	}

	/**
	 * Creates a new HierarchicName based on a string localName, using slash '/' as
	 * default delimiter.
	 * A leading slash is recognized as absolute name.
	 * @param localName
	 */
    public HierarchicName(String localName) {
    	this(localName, DELIMITER);
    }
    
    public static HierarchicName createHierarchicNameWithIndex(HierarchicName name, int index) {
    	// Clones first because setArrayIndex mutates the last element in place, which could be
    	// shared with the original name.
    	HierarchicName newName = name.clone();
    	newName.names[newName.endIndex-1].setArrayIndex(index, false);
    	return newName;
    }
    
    /**
	 * Creates a new HierarchicName based on a string localName, using slash '/' as
	 * default delimiter and giving an absolute array index to the last element.
	 * A leading slash is recognized as absolute name.
     * @param localName
     * @param index
     */
    public HierarchicName(String localName, int index) {
    	this(localName, DELIMITER);
		// The last element comes straight from parsing, so giving it an absolute index affects no
		// other name.
		this.names[endIndex - 1].setArrayIndex(index, false);
	}

    /**
	 * Creates a new HierarchicName based on a string localName, using the given
	 * delimiter. A leading delimiter is recognized as absolute name.
     * @param localName
     * @param delim
     */
    public HierarchicName(String localName, String delim) {
		if(localName.startsWith(delim))
		{
			this.isAbsolute = true;
			localName = localName.substring(1);
		}
		else
		{
			this.isAbsolute = false;
		}
		// Empty segments matter here, because fillElements reads them as definition markers.
		String[] nameStrings = Strings.splitToArray(localName, delim);
		this.startIndex = 0;
		this.names = fillElements(nameStrings);
		this.endIndex = this.names.length;
	}

	/**
	 * Each segment that is not numeric starts a new element. Empty, "*" and numeric segments
	 * instead set the index of the element before them. Example: "a/b/3/c/+1" gives a, b with
	 * absolute 3, and c with relative +1, while "b//x" gives b as a definition followed by x.
	 */
	private Element[] fillElements(String[] nameStrings) {
		List<Element> elements = new ArrayList<Element>(nameStrings.length);
		Element lastElement = null;
		for (String nameString : nameStrings)
		{
			if(Strings.isEmpty(nameString))
			{
				lastElement.setArrayIndex(ARRAY_DEFINITION, false);
			}
			else if("*".equals(nameString))
    		{
				lastElement.setArrayIndex(ARRAY_ALL_ELEMENTS, false);
    		}
			else
			{
				try
				{
					char firstChar = nameString.charAt(0);
					// A leading sign makes the index relative, so "-2" is an offset of -2 rather
					// than a sentinel or an absolute value.
					boolean isRelative = firstChar == '-' || firstChar == '+'; 
					int arrayIndex;
					if(firstChar == '+')
					{
						arrayIndex = Integer.parseInt(nameString.substring(1));
					}
					else
					{
						arrayIndex = Integer.parseInt(nameString);
					}
					lastElement.setArrayIndex(arrayIndex, isRelative);
				}
				catch (NumberFormatException ignore)
				{
					// A segment that cannot be parsed as an integer is treated as a name.
					lastElement = new Element(nameString);
					elements.add(lastElement);
				}
			}
		}
		return elements.toArray(new Element[elements.size()]);
	}

    private HierarchicName(HierarchicName original, int startIndex, int endIndex) {
    	// A view keeps absoluteness only when it starts at array slot 0 of an absolute name, so
    	// tails become relative.
    	this.isAbsolute = startIndex == 0 && original.isAbsolute;
        this.names = original.names;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
    }
    
    
    public String toString() {
    	return toString(DELIMITER);
    }
    
    public String toString(String delim) {
		// An absolute name with no elements renders as the bare delimiter, and a relative one with
		// no elements renders as "".
		StringBuilder result = new StringBuilder(this.isAbsolute ? delim : "");
		if(this.endIndex <= this.startIndex) return result.toString();
		result.append(this.names[this.startIndex].toString(delim));
		for(int i = this.startIndex + 1; i < this.endIndex; i++) {
			result.append(delim);
			result.append(this.names[i].toString(delim));
		}
		return result.toString();
	}
	
    public boolean equals(Object obj) {
    	// Strings compare against the default "/" rendering.
    	if (obj instanceof String) return this.toString().equals(obj);
    	if (!(obj instanceof HierarchicName)) return false;
    	HierarchicName compareName = (HierarchicName)obj;
    	if(this.depth() != compareName.depth()) return false;

    	// try faster method first
		if(this.names == compareName.names
			&& this.startIndex == compareName.startIndex
			&& this.endIndex == compareName.endIndex) return this.isAbsolute == compareName.isAbsolute;

    	int depth = this.depth();
		for(int i = 0; i < depth; i++) {
			if(!this.names[this.startIndex+i].equals(compareName.names[compareName.startIndex+i])) return false;
		}
		return this.isAbsolute == compareName.isAbsolute;
		
    }
    
    public int hashCode() {
    	if(this.depth() == 0) return 0;
    	// Uses depth plus the last element's name hash, which agrees with equals because equal
    	// names share depth and last name.
    	return this.depth() + this.names[this.endIndex - 1].hashCode();
    }
    
    public int depth() {
    	return this.endIndex - this.startIndex;
    }
    
    /**
     * Returns the top-most name element
     */
    public String getBaseName() {
    	return this.names[this.startIndex].getName();
    }

    public boolean baseIsArray() {
    	return this.names[this.startIndex].isArray();
    }
    
	public boolean hasArrayElements() {
		for(int i = this.startIndex; i < this.endIndex; i++) {
			if(this.names[i].isArray()) return true;
		}
		return false;
	}

    public int getBaseIndex() {
    	return this.names[this.startIndex].getIndex();
    }
    
    /**
     * Returns the index of the last array element in name or null if name has not array entries
     */
    public Integer getLastArrayIndex() {
    	// Scans from the end. The sentinel values -1 and -2 are returned as they are.
    	for(int i = this.endIndex; --i >= this.startIndex;) {
    		if(this.names[i].isArray()) return this.names[i].getIndex();
    	}
    	return null;
    }
    
    public boolean isBaseDefinitionName() {
    	return this.names[this.startIndex].isDefinitionArrayElement();
    }
    
    public boolean isBaseAllElementsName() {
    	return this.names[this.startIndex].isAllArrayElements();
    }
    
    /**
     * Returns the lowest name element
     */
    public String getLocalName() {
    	return this.names[this.endIndex - 1].getName();
    }
    
    public HierarchicName getTailFromBase() {
    	// Returns null instead of an empty view. The tail is never absolute.
    	if(depth() <= 1) return null;
    	return new HierarchicName(this, this.startIndex + 1, this.endIndex);
    }

    public HierarchicName getParentName() {
    	return new HierarchicName(this, this.startIndex, this.endIndex - 1);
    }
    
    public HierarchicName getHeadName() {
    	return new HierarchicName(this, this.startIndex, this.startIndex + 1);
    }
    
    public boolean isAbsoluteName() {
    	return this.isAbsolute;
    }
    
    /**
     * The result takes this name's absoluteness and ignores the tail's flag. Element objects are
     * shared with both inputs.
     */
    public HierarchicName append(HierarchicName tailName) {
    	if(tailName == null) return this;
    	Element[] newElements = new Element[this.depth() + tailName.depth()];
		System.arraycopy(this.names, this.startIndex, newElements, 0, this.depth());
		System.arraycopy(tailName.names, tailName.startIndex, newElements, this.depth(), tailName.depth());
    	return new HierarchicName(this.isAbsolute, newElements);
    }
    
    /**
     * Resolves a relative referred name against this name's parent, element by element, with ".."
     * popping a level. Example: with this at /a/b, "c" resolves to /a/c and "../c" resolves to /c.
     * Index resolution follows only if this name holds an absolute array index.
     */
    public HierarchicName makeAbsoluteName(HierarchicName referredName) {
    	if(!referredName.isAbsolute)
    	{
    		HierarchicName newName = getParentName();
    		for (int i = referredName.startIndex; i < referredName.endIndex; i++) {
    			newName = newName.appendElement(referredName.names[i]);
			}
    		referredName = newName;
    	}
    	if(this.getNextAbsoluteArrayElement(0) >= 0) return this.makeAbsoluteIndexName(referredName);
		return referredName;
	}

	private HierarchicName appendElement(Element nameElement) {
		// Example: with this ending in b/3, ".." carrying +1 yields the parent plus b/4, and ".."
		// without an index simply drops b.
		if(PARENT_NAME.equals(nameElement.name))
		{
			if(depth() == 0) throw new IllegalStateException("cannot go back on root level");
			if(nameElement.isArray)
			{
				// Clones so the shared element in this name keeps its index.
				Element newElement = this.names[this.endIndex - 1].clone();
				newElement.setArrayIndex(nameElement);
				return getParentName().appendAbsoluteElement(newElement);
			}
			return getParentName();
		}
		else
		{
			return appendAbsoluteElement(nameElement);
		}
	}

	private HierarchicName appendAbsoluteElement(Element newElement) {
    	Element[] newElements = new Element[this.depth() + 1];
		System.arraycopy(this.names, this.startIndex, newElements, 0, this.depth());
		newElements[newElements.length-1] = newElement;
    	return new HierarchicName(this.isAbsolute, newElements);
	}

	/**
	 * Pairs, in order, each array element of the cloned name that is not absolute with the next
	 * array element of this name. A definition takes the base index, and a relative offset is
	 * added to it. Example: with this at /t/3/v, /t//w becomes /t/3/w and /t/+1/w becomes /t/4/w.
	 * Pairing stops when this name runs out of array elements, leaving the rest unchanged.
	 */
	private HierarchicName makeAbsoluteIndexName(HierarchicName relativeIndexedName) {
    	// The clone keeps mutations away from Element objects shared with this name and with the
    	// referred name.
    	HierarchicName newName = relativeIndexedName.clone();
    	if(!this.isAbsolute) throw new IllegalStateException("this name must be an absolute name");
    	if(!relativeIndexedName.isAbsolute) throw new IllegalStateException("referred relative indexed name must be an absolute name");
    	int referredIndex = -1;
    	int baseIndex = -1;
    	while((referredIndex = newName.getNextNotAbsoluteArrayElement(referredIndex + 1)) >= 0)
    	{
    		Element relativeElement = newName.getNameElement(referredIndex);
    		if((baseIndex = this.getNextArrayElement(baseIndex + 1)) < 0) break;
    		Element baseElement = this.getNameElement(baseIndex);
    		if(!baseElement.isAbsoluteArrayIndex()) throw new IllegalStateException(
    				"Index at position " + baseIndex + " in " + this.toString() + " must be absolute");
    		// All-elements markers match neither branch and keep their marker.
    		if(relativeElement.isDefinitionArrayElement())
    		{
    			relativeElement.setArrayIndex(baseElement.getIndex(), false);
    		}
    		else if(relativeElement.isRelativeArrayIndex())
    		{
    			relativeElement.setArrayIndex(baseElement.getIndex() + relativeElement.getIndex(), false);
    		}
    	}
		return newName;
    }
    
    public HierarchicName createIndexReference(HierarchicName referredDefinitionName) {
    	HierarchicName newName = referredDefinitionName.clone();
    	int referredIndex = -1;
    	for(int i = this.startIndex; i < this.endIndex - 1; i++) {
    		Element name = this.names[i];
    		if(name.isArray)
    		{
    			if((referredIndex = newName.getNextNotAbsoluteArrayElement(referredIndex + 1)) < 0)
    			{
        			// When the referred name has no more slots, only a relative base index cannot
        			// be represented, so that case throws.
        			if(!name.isAbsoluteArrayIndex() && !name.isAllArrayElements() && !name.isDefinitionArrayElement())
        			{
        				throw new IllegalStateException("referred name " + referredDefinitionName
        						+ " has not enough array elements for relative indexes in base name " + this.toString());
        			}
    			}
    			else
    			{
    				Element nextElement = newName.getNameElement(referredIndex);
        			if(!name.isAbsoluteArrayIndex() && !name.isAllArrayElements())
        			{
        				int backIndex;
        				if(name.isDefinitionArrayElement())
        				{
        					backIndex = 0;
        				}
        				else
        				{
	        				backIndex = -name.getIndex();
        				}
						nextElement.setArrayIndex(backIndex, true);
        			}
        			else
        			{
        				nextElement.setArrayIndex(ARRAY_ALL_ELEMENTS, false);
        			}
    			}
    		}
    	}
    	return newName;
    }
    
    /**
     * These scanners take and return positions relative to startIndex, and return -1 when nothing
     * is found.
     */
    private int getNextNotAbsoluteArrayElement(int index) {
    	for(int i = this.startIndex + index; i < this.endIndex; i++) {
    		if(this.names[i].isArray && !this.names[i].isAbsoluteArrayIndex()) return i - this.startIndex;
    	}
    	return -1;
    }

    private int getNextRelativeArrayElement(int index) {
    	for(int i = this.startIndex + index; i < this.endIndex; i++) {
    		if(this.names[i].isArray && this.names[i].isRelativeArrayIndex()) return i - this.startIndex;
    	}
    	return -1;
    }

    private int getNextArrayElement(int index) {
    	for(int i = this.startIndex + index; i < this.endIndex; i++) {
    		if(this.names[i].isArray) return i - this.startIndex;
    	}
    	return -1;
    }
    
    private int getNextAbsoluteArrayElement(int index) {
    	for(int i = this.startIndex + index; i < this.endIndex; i++) {
    		if(this.names[i].isArray && this.names[i].isAbsoluteArrayIndex()) return i - this.startIndex;
    	}
    	return -1;
    }
    
    private Element getNameElement(int index) {
    	// Returns null for any position outside this name's window.
    	if(index < 0 || index + this.startIndex >= this.endIndex) return null;
    	return this.names[this.startIndex + index];
	}
}
