package com.tellenia.dv.gui.admin.backend.Jobs;

import com.tellenia.dv.gui.admin.backend.IPropertiesBean;
import com.tellenia.dv.gui.admin.backend.TypeUtils;
import com.tellenia.dv.gui.admin.backend.utils.DateFormatUtil;
import com.tellenia.dv.gui.admin.backend.utils.IModelContainer;
import com.tellenia.dv.gui.admin.backend.utils.ModelObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Class for representing 'virtual view' or 'DWH view' or 'materialized table' objects at backend
 *
 */
public class Optimization extends ModelObject implements IPropertiesBean {

    /**
     * State used for query optimizations
     */
    public enum State {

    	/**
    	 * Declaration order matters: getGeneralState sorts by ordinal, so a constant declared
    	 * later counts as more severe. Reordering these changes the general state.
    	 */
    	OK("View can be used", "Accessible"),
    	
		WARNING("Analytical Storage is not available", "Not Accessible"),

		FAILED("Failed to load this optimization", "Not Accessible"),

		ERROR("Error state", "Not Accessible"),

		/**
		 * NOT_AVAILABLE is last, so it outranks ERROR in getGeneralState although its alt
		 * description is only "Warning".
		 */
		NOT_AVAILABLE("Source or corresponding materialized tables are not available", "Warning");

    	private String description;
    	private String altDescription;

    	
    	private State(String description, String altDescription) {
    		this.description=description;
    		this.altDescription=altDescription;
		}
    	

    	public String getAltDescription() {
			return altDescription;
		}


		public String getDescription() {
    		return description;
    	}
    }

	public enum Priority {
	    HI, LOW, MID
	}

	public enum MaterializationType {
	    MAT_AGGR("Aggregation"), MAT_JOIN("Join"), MAT_TABLE("Table");

	    private String description;

	    private MaterializationType(String description) {
		this.description = description;
	    }

	    public String getDescription() {
		return description;
	    }
	}

    private State dwhState;

    private String dwhStateComment;

    private boolean enabled;

    private long freq;

    private final long id;

    private final UUID uuid;

    private State lastReplicationState;

    private String lastReplicationStateComment;

    private Date lastUsed;

    private Date lastReplication;

    private final String matchDescriptor;

    private final List<String> matchedTables;

    private boolean materialized;

    private final String matTablePrefix;

    private State nextReplicationState;

    private State nextSelectState;

    private Priority priority;

    private State sourceState;

    private String sourceStateComment;
    
    private final MaterializationType type;

	private boolean visible;
    
    private boolean running;

    
    public static enum IndexCreationByType {
    	ALL,
    	WHERE,
    	JOIN,
    	MANUAL,
    	NONE,
    	JOIN_MANUAL,
    	JOIN_WHERE,
    	MANUAL_WHERE,
    	JOIN_MANUAL_WHERE;
    	
    	/**
    	 * Returns the first constant whose three flags match. ALL and JOIN_MANUAL_WHERE both allow
    	 * everything, and ALL comes first, so (true, true, true) gives ALL. (false, false, false)
    	 * matches NONE.
    	 */
    	public static IndexCreationByType valueOf(boolean whereAllowed, boolean joinAllowed, boolean manualAllowed) {
    		for (IndexCreationByType type: IndexCreationByType.values()) {
    			if (type.whereAllowed()==whereAllowed && type.joinAllowed()==joinAllowed && type.manualAllowed()==manualAllowed) {
    				return type;
    			}
    		}
    		return NONE;
    	}
    	public String displayName() {
    		// Example: JOIN_MANUAL_WHERE gives "join, manual, where" before TypeUtils.capitalize
    		// is applied.
    		return TypeUtils.capitalize(super.toString().replace("_", ", ").toLowerCase());
    	}
    	
    	public boolean joinAllowed() {
    		// Matches by substring of the constant name, so a new constant whose name contains
    		// JOIN is treated as allowing joins.
    		return this==ALL || this.toString().toUpperCase().contains("JOIN")? true:false;
    	}
    	public boolean manualAllowed() {
    		return this==ALL || this.toString().toUpperCase().contains("MANUAL")? true:false;
    	}
    	public boolean whereAllowed() {
    		return this==ALL || this.toString().toUpperCase().contains("WHERE")? true:false;
    	}
    	
    }

    public static enum IndexCreationByStatus {
    	NEW_ACCEPTED,ACCEPTED, NONE,DEFAULT
    }
    
    private boolean newIndexes;
    
    private IndexCreationByType allowIndexCreationByType;
    private IndexCreationByStatus allowIndexCreationByStatus;

    /**
     * Priority starts as LOW, and materialized and running start as false, whatever the caller
     * knows. The index-creation fields stay null until their setters run.
     */
    protected Optimization(IModelContainer container, long id, UUID uuid, MaterializationType type, String mathDesc,
	    long freq, boolean enabled,

	    String matTablePrefix, boolean visible, 

	    State sourceState, State dwhState, State lastReplicationState, State nextSelectState,
	    State nextReplicationState,

	    Date lastUsed, Date lastReplication, String lastReplicationStateComment, String sourceStateComment,
	    String dwhStateComment) {
	super(container);
	this.id = id;
	this.uuid=uuid;
	this.type = type;
	this.freq = freq;
	this.enabled = enabled;
	this.matchDescriptor = mathDesc;

	this.matTablePrefix = matTablePrefix;
	
	this.sourceState = sourceState;
	this.dwhState = dwhState;
	this.lastReplicationState = lastReplicationState;
	this.nextSelectState = nextSelectState;
	this.nextReplicationState = nextReplicationState;
	this.lastReplication = lastReplication;
	
	// The list must exist before parseMatchDescriptor runs, because that method adds to it.
	this.matchedTables = new ArrayList<String>();
	this.visible = visible;
	this.lastUsed = lastUsed;

	parseMatchDescriptor();

	this.priority = Priority.LOW;

	this.lastReplicationStateComment = lastReplicationStateComment;
	this.sourceStateComment = sourceStateComment;
	this.dwhStateComment = dwhStateComment;

	this.materialized = false;
	
	this.running=false;
	
    }

    public IndexCreationByStatus getAllowIndexCreationByStatus() {
		return allowIndexCreationByStatus;
	}
    
    public IndexCreationByType getAllowIndexCreationByType() {
		return allowIndexCreationByType;
	}
    /**
     * Get the state of the current mat view in DWH
     * 
     * @return the state
     */
    public State getDwhState() {
	return dwhState;
    }

    /**
     * Get the comment to the state of the current mat view in DWH
     * 
     * @return the comment
     */
    public String getDwhStateComment() {
	return dwhStateComment == null ? "" : dwhStateComment;
    }

    /**
     * Get the frequency
     * 
     * @return frequency
     */
    public long getFreq() {
	return freq;
    }

    /**
     * Returns the most severe of the five states, taken as the highest ordinal after sorting.
     * Index 4 is the last of the five entries. Any null state makes the sort throw.
     */
    public State getGeneralState() {
	State[] allStates = new State[] {
		dwhState, lastReplicationState, nextReplicationState, nextSelectState, sourceState };
	Arrays.sort(allStates);
	return allStates[4];
    }

    /**
     * Get the internal id of the mat view. This id uniquely identifies mat view.
     * 
     * @return id
     */
    public long getId() {
	return id;
    }

    public UUID getUuid() {
		return uuid;
	}
    
    /**
     * Get the date of the last replication. Should be used in conjunction with {@link #getLastReplicationState()} and {@link #getLastReplicationStateComment()}
     * 
     * @return the date of the last replication
     */
    public Date getLastReplication() {
	return lastReplication;
    }

    /**
     * Get the state of the last replication. Should be used in conjunction with {@link #getLastReplication()} and {@link #getLastReplicationStateComment()}
     * 
     * @return the state of replication
     */
    public State getLastReplicationState() {
	return lastReplicationState;
    }

    /**
     * Get the comment to the state of the last replication. Should be used in conjunction with {@link #getLastReplication()} and {@link #getLastReplicationState()}
     * 
     * @return the comment to the state of the replication
     */
    public String getLastReplicationStateComment() {
	return lastReplicationStateComment == null ? "" : lastReplicationStateComment;
    }

    /**
     * Get the date of the last usage of the mat view.
     * 
     * @return the date when mat view was last used
     */
    public Date getLastUsed() {
	return lastUsed;
    }

    /**
     * Get the descriptor of the mat view
     * 
     * @return the descriptor of the mat table
     */
    public String getMatchDescriptor() {
	return matchDescriptor;
    }

    /**
     * Returns the live internal list, so callers can change it without going through markDirty.
     */
    public List<String> getMatchedTables() {
	return matchedTables;
    }

    /**
     * Get the prefix of the mat tables corresponding to current mat view.
     * 
     * @return the prefix of the mat tables corresponding to current mat view
     */
    public String getMatTablePrefix() {
	return matTablePrefix;
    }

    public State getNextReplicationState() {
	return nextReplicationState;
    }

    public State getNextSelectState() {
	return nextSelectState;
    }

    public Priority getPriority() {
	return priority;
    }

    /**
     * The LinkedHashMap keeps insertion order, and the properties view shows them in that order.
     * Every state field must be non-null, or the state lines throw.
     */
    public Map<String, String> getProperties() {
	Map<String, String> mySortedMap = new LinkedHashMap<String, String>();

	mySortedMap.put("Optimization ID",String.valueOf(id));
	// The UUID may be null, and the map then holds an empty string instead.
	mySortedMap.put("Optimization UUID",uuid!=null? uuid.toString():"");
	
	mySortedMap.put("Title", matchDescriptor);

	mySortedMap.put("Type", type.getDescription());
	
	mySortedMap.put("Enabled", enabled ? "Enabled" : "Disabled");

	mySortedMap.put("Materialized", materialized ? "Yes" : "No");
	
	mySortedMap.put("Table prefix", matTablePrefix==null?"":matTablePrefix);
	mySortedMap.put("Frequency", String.valueOf(freq));
	
	mySortedMap.put("Last used", lastUsed == null ? "" : DateFormatUtil.toShortDateTime(lastUsed));
	mySortedMap.put("Last replication", lastReplication == null ? "Never" : DateFormatUtil.toShortDateTime(lastReplication));
	
	// When there is no comment, the format still leaves a trailing space after the description.
	mySortedMap.put("State of the source systems", String.format("%s %s", sourceState.getAltDescription(),getSourceStateComment().equals("") ? "" : (" (" + getSourceStateComment() + ")")));
	mySortedMap.put("State of the Analytical Storage", String.format("%s %s", dwhState.getAltDescription(),getDwhStateComment().equals("") ? "" : (" (" + getDwhStateComment() + ")")));
	mySortedMap.put("Last replication executing status", String.format("%s %s", lastReplicationState.toString(),   getLastReplicationStateComment().equals("") ? "" : (" (" + getLastReplicationStateComment() + ")")));
	mySortedMap.put("Expected state of the next select query execution", nextSelectState.toString());
	mySortedMap.put("Expected state of the next replication", nextReplicationState.toString());
	
	return mySortedMap;
    }

    /**
     * Lists only the states that differ from OK. The result is empty when all five are OK. The two
     * "next" lines have no separator or newline after them.
     */
    public String getStateDescription() {
	final StringBuilder descr = new StringBuilder();
	if (sourceState != State.OK) {
	    descr.append(String.format("Source state : %s %s \n", sourceState.getAltDescription() , getSourceStateComment().equals("") ? "" : " (" + getSourceStateComment() + ")"));
	}
	if (dwhState != State.OK) {
	    descr.append(String.format("DWH state : %s %s \n",dwhState.getAltDescription() , getDwhStateComment().equals("") ? "" : " (" + getDwhStateComment() + ")"));
	}
	if (lastReplicationState != State.OK) {
	    descr.append(String.format("Last replication state : %s %s \n",  lastReplicationState.toString(), getLastReplicationStateComment().equals("") ? "" : " (" + getLastReplicationStateComment() + ")"));
	}
	if (nextSelectState != State.OK) {
	    descr.append("Next select expected state:" + nextSelectState.toString());
	}
	if (nextReplicationState != State.OK) {
	    descr.append("Next replication expected state:" + nextReplicationState.toString());
	}

	return descr.toString();
    }

    /**
     * Get state of the involved data sources
     * 
     * @return state of the involved data sources
     */
    public State getSourceState() {
	return sourceState;
    }

    /**
     * Get the comment to the state of the involved data sources
     * 
     * @return the comment to the state
     */
    public String getSourceStateComment() {
	return sourceStateComment == null ? "" : sourceStateComment;
    }

    /**
     * Get the type of optimization
     * 
     * @return type of optimization
     */
    public MaterializationType getType() {
	return type;
    }

    /**
     * Check whether current mat view is enabled for processing.
     * 
     * @return true if current optimization is enabled for processing
     */
    public boolean isEnabled() {
	return enabled;
    }

    /**
     * Check whether current mat view is materialized(created) at DWH.
     * 
     * @return true if current mat view is materialized(created) at DWH.
     */
    public boolean isMaterialized() {
	return materialized;
    }

    public boolean isVisible() {
		return visible;
	}

    /**
     * Set the flag '{@link #isVisible()}'
     * 
     */
    protected void setVisible(boolean visible) {
    			
		// Each setter returns early when nothing changed, so markDirty fires only on a real
		// change.
		if(this.visible == visible)
			return;
		
		this.visible=visible;
		
		markDirty();
    }
    
    public boolean isRunning() {
		return running;
	}
    
    /**
     * Set the flag '{@link #isRunning()}'
     * 
     * @param running set to true when object is running materialization
     */
    protected void setRunning(boolean running) {
    	if(this.running==running)
		  return;
    	
    	this.running = running;
    	
    	markDirty();
    }
     
    public boolean isNewIndexes() {
		return newIndexes;
	}
    
    public void setNewIndexes(boolean newIndexes) {
		if(this.newIndexes==newIndexes)
			return;

		this.newIndexes = newIndexes;
		
		markDirty();
	}
    
    
    /**
     * Fills matchedTables with up to two entries, the left one first. A side that returns null is
     * skipped.
     */
    protected void parseMatchDescriptor() {

	MatchDescriptorParser parser = new MatchDescriptorParser(matchDescriptor);

	parser.getLeftExpression();

	if (parser.getLeftExpression() != null) {
	    matchedTables.add(parser.getLeftExpression());
	}

	if (parser.getRightExpression() != null) {
	    matchedTables.add(parser.getRightExpression());
	}
    }
    
    protected void setAllowIndexCreationByStatus(
			IndexCreationByStatus allowIndexCreationByStatus) {
    	if(this.allowIndexCreationByStatus==allowIndexCreationByStatus)
    		return;
		this.allowIndexCreationByStatus = allowIndexCreationByStatus;
		markDirty();
	}

    protected void setAllowIndexCreationByType(
			IndexCreationByType allowIndexCreationByType) {
    	if(this.allowIndexCreationByType==allowIndexCreationByType)
    		return;

		this.allowIndexCreationByType = allowIndexCreationByType;
		markDirty();
	}


	protected void setDwhState(State dwhState) {
	if (this.dwhState==dwhState)
	    return;
	
	this.dwhState = dwhState;
	
	markDirty();
    }

    protected void setDwhStateComment(String dwhStateComment) {
	// Uses the inherited compare, so null and equality handling follows that helper, not reference
	// identity.
	if (compare(this.dwhStateComment, dwhStateComment))
	    return;
	
	this.dwhStateComment = dwhStateComment;
	
	markDirty();
    }

    /**
     * Enable/disable current mat view for processing.
     * 
     * @param enabled
     *            - the new value for 'enabled'
     */
    protected void setEnabled(boolean enabled) {
	
	if (this.enabled==enabled)
	    return;
	
	this.enabled = enabled;

	markDirty();
    }

    /**
     * Set the frequency
     * 
     * @param freq
     *            - the new value for frequency
     */
    protected void setFreq(long freq) {
	
	if (this.freq==freq)
	    return;
	
	this.freq = freq;
	
	markDirty();
    }

    /**
     * Set the date of the last replication. Should be used in conjunction with {@link #setLastReplicationState(State)} and {@link #setLastReplicationStateComment(String)}
     * 
     * @param lastReplication - the new value for the date of last replication
     */
    protected void setLastReplication(Date lastReplication) {
	
	if (compare(this.lastReplication, lastReplication))
	    return;
	
	this.lastReplication = lastReplication;
	
	markDirty();
    }

    /**
     * Set the state of the last replication. Should be used in conjunction with {@link #setLastReplication(Date)} and {@link #setLastReplicationStateComment(String)}
     * 
     * @param lastReplicationState
     *            - the new value for the state of last replication
     */
    protected void setLastReplicationState(State lastReplicationState) {
    	if(this.lastReplicationState==lastReplicationState)
    		return;

		this.lastReplicationState = lastReplicationState;
		
		markDirty();
    }

    /**
     * Set the comment to the state of the last replication. Should be used in conjunction with {@link #setLastReplication(Date)} and {@link #setLastReplicationState(State)}
     * 
     * @param lastReplicationStateComment
     *            - the new value for the comment to the state of last replication
     */
    protected void setLastReplicationStateComment(String lastReplicationStateComment) {
    			
		if(compare(this.lastReplicationStateComment, lastReplicationStateComment))
			return;
		
		this.lastReplicationStateComment = lastReplicationStateComment;
		
		markDirty();
    }

    /**
     * Set the date of the last usage of the mat view.
     * 
     * @param lastUsed
     *            - the new value for the date of the last usage
     */
    protected void setLastUsed(Date lastUsed) {
	// A null on either side always counts as a change. Setting null over null still calls
	// markDirty, unlike the setters that use compare.
	if (this.lastUsed != null && lastUsed != null && this.lastUsed.equals(lastUsed))
	    return;
	
	this.lastUsed = lastUsed;
	
	markDirty();
    }

    /**
     * Set the flag '{@link #isMaterialized()}'
     * 
     * @param materialized
     *            - the new value for 'materialized'
     */
    protected void setMaterialized(boolean materialized) {
    			
		if(this.materialized==materialized)
			return;
		
		this.materialized=materialized;
		
		markDirty();
    }

    /**
     * Set the next expected state of the replication.
     * 
     * @param nextReplicationState
     *            - the new value for the state of the next replication
     */
    protected void setNextReplicationState(State nextReplicationState) {
    	if(this.nextReplicationState==nextReplicationState)
    		return;

		this.nextReplicationState = nextReplicationState;
		
		markDirty();
    }

    /**
     * Set the next expected state of the query select.
     * 
     * @param nextSelectState
     *            - the new value for the state of the next select query
     */
    protected void setNextSelectState(State nextSelectState) {
    	if(this.nextSelectState==nextSelectState)
    		return;

		this.nextSelectState = nextSelectState;
		
		markDirty();
    }

    protected void setPriority(Priority newPriority) {
    	
	if (priority==newPriority)
	    return;
	
	this.priority = newPriority;
	
	markDirty();
    }

    /**
     * Set state of the involved data sources
     * 
     * @param sourceState
     *            - the new value for the state of involved data sources
     */
    protected void setSourceState(State sourceState) {
    	if(this.sourceState==sourceState)
    		return;

		this.sourceState = sourceState;
		
		markDirty();
    }

    /**
     * Set the comment to the state of the involved data sources. Should be used in conjunction with {@link #setSourceState(State)}
     * 
     * @param sourceStateComment
     *            - the new value for the comment to the state of the involved data sources
     */
    protected void setSourceStateComment(String sourceStateComment) {
    	
	if (compare(this.sourceStateComment, sourceStateComment))
	    return;
	
	this.sourceStateComment = sourceStateComment;
	
	markDirty();
    }
}
