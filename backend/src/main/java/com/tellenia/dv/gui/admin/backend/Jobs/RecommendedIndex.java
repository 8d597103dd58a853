/*
 * Holds one recommended index: the column or expression, its type, kind and status, a frequency,
 * and the ids of its recommendation and parent recommendation, with an optional link to a parent
 * Optimization. Instances are built either from strings, which are uppercased and resolved to enum
 * constants, or from the enum values directly. toString renders every field on one line using the
 * enums' display names.
 */
package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.gui.admin.backend.TypeUtils;
import com.tellenia.dv.gui.admin.backend.utils.DomainBean;

public class RecommendedIndex extends DomainBean {
    /**
     * Property name constants; COL_NAME_PROPERTY names the value held in the expression field and
     * returned by getColumnName.
     */
    public static final String ID_PROPERTY = "id";
    public static final String RECOPT_ID_PROPERTY = "recOptID";
    public static final String PARENT_RECOPT_ID_PROPERTY = "parentRecOptID";
    public static final String COL_NAME_PROPERTY = "columnName";
    public static final String TYPE_PROPERTY = "type";
    public static final String KIND_PROPERTY = "kind";
    public static final String FERQ_PROPERTY = "freq";
    public static final String STATUS_PROPERTY = "status";
    public static final String PARENT_OPTIMIZATION = "parentOptimization";
    private long id;
    /**
     * Holds the value passed to the constructors as columnName; getColumnName returns it.
     */
    private String expression;
    private Type type;
    private Kind kind;
    private long freq;
    private long recOptID;
    private long parentRecOptID;
    private Optimization parentOptimization;

    @Override
    public String toString() {
        // Status and kind must be non-null here because their display names are read, while a null
        // expression prints as an empty string.
        return String.format("RecOptId: %d, ParentRecOptId: %d, Type: %s, Expression: %s, Status : %s, Kind: %s, Freq: %d",
        		getRecOptID(),
        		getParentRecOptID(),
        		getType(),
        		getColumnName() == null ? "" : getColumnName(),
        		getStatus().getDisplayName(),
        		getKind().getDisplayName(),
                getFreq());
    }

    private Status status;

    public enum Type implements IDisplayable {
        JOIN,WHERE,MANUAL,EXCLUDE;

		@Override
		public String getDisplayName() {
			
			// Lowercases the constant name and passes it to TypeUtils.capitalize, so JOIN goes in
			// as "join".
			return TypeUtils.capitalize(toString().toLowerCase());
		}
    }
    
    public enum Kind implements IDisplayable {
        SINGLE,MULTIPLE,EXPRESSION, DISTKEY;

		@Override
		public String getDisplayName() {
			return TypeUtils.capitalize(toString().toLowerCase());
		}
    }
    
    public enum Status implements IDisplayable {
    	/**
    	 * Display names differ from the constant names: ACCEPTED shows as "Enabled" and REJECTED
    	 * as "Disabled".
    	 */
    	NEW ("New"),
        ACCEPTED ("Enabled"),
        REJECTED ("Disabled");
        
    	private String displayName;
    	
    	private Status (String displayName) {
    		this.displayName = displayName;
    	}
        

		@Override
		public String getDisplayName() {
			return displayName;
		}
    }

	  public RecommendedIndex(long id, long recOptID, long parentRecOptID, String columnName, String type, String kind, String status, long freq) {
	        // Uppercases each string before valueOf, so "where" and "Where" both resolve to WHERE;
	        // an unknown name makes valueOf throw IllegalArgumentException, and the parent
	        // optimization stays null.
	        this(id, recOptID, parentRecOptID, columnName,Type.valueOf(type.toUpperCase()), Kind.valueOf(kind.toUpperCase()), Status.valueOf(status.toUpperCase()), freq);
    }
    
	  /**
	   * Leaves parentOptimization null; the package-private setParentOptimization can attach one
	   * later.
	   */
	  public RecommendedIndex(long id, long recOptID, long parentRecOptID, String columnName, Type type, Kind kind, Status status, long freq) {
	    this.id = id;
	    this.recOptID = recOptID;
      this.parentRecOptID = parentRecOptID;
      this.expression = columnName;
      this.status = status;
      this.type = type;
      this.kind = kind;
      this.freq = freq;
    }
	  
    public RecommendedIndex(long id, long recOptID, long parentRecOptID, String columnName, Type type, Kind kind, Status status, long freq, Optimization parentOptimization) {
        this.id = id;
        this.recOptID = recOptID;
        this.parentRecOptID = parentRecOptID;
        this.expression = columnName;
        this.status = status;
        this.type = type;
        this.kind = kind;
        this.freq = freq;
        this.parentOptimization =parentOptimization;
      }
    
    public Status getStatus() {
      return status;
    }
    
    public Kind getKind() {
      return kind;
    }
    
    public long getFreq() {
      return freq;
    }
    
    public long getId() {
        return id;
    }

    public long getRecOptID() {
        return recOptID;
    }

    public long getParentRecOptID() {
        return parentRecOptID;
    }

    public String getColumnName() {
        return expression;
    }
    
    public Type getType() {
      return type;
    }

	public Optimization getParentOptimization() {
		return parentOptimization;
	}

	/**
	 * Package-private, so only classes in the Jobs package can attach the parent optimization
	 * after construction.
	 */
	void setParentOptimization(Optimization parentOptimization) {
		this.parentOptimization = parentOptimization;
	}
}
