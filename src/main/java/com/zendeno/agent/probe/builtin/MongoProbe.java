/*
 * Turns intercepted calls on the MongoDB Java driver, listed in getInterceptionMethods, into
 * OperationPayload records that carry a type from QUERY to OTHER and a statement text. Enter
 * handlers get the per-thread MongoFieldAccessor only while recording and call enter() on it. They
 * then build text such as "[users] find {age: ?}", obtain a payload from a subclass factory and
 * stamp timing and id on it. The matching end handler calls finishOperation, which takes the
 * payload back through exit(), computes its time, and passes it to onOperationEnd and then
 * releaseOperation.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.AbstractInterceptorProbe;
import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.support.ToggleState;
import com.zendeno.agent.util.InterceptionDefinition;
import com.zendeno.api.agent.probe.InterceptionMethod;
import com.zendeno.api.agent.probe.ProbeMetaData;
import com.zendeno.api.agent.probe.Unit;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class MongoProbe extends AbstractInterceptorProbe {

    /**
     * These are indices into the customTypeNames array in getMetaData, so their values must stay
     * in step with its order: Query, Retrieve data, Update, Insert, Delete, Other.
     */
    public static final int QUERY = 0;
    public static final int RETRIEVE_DATA = 1;
    public static final int UPDATE = 2;
    public static final int INSERT = 3;
    public static final int DELETE = 4;
    public static final int OTHER = 5;

    /**
     * Numbered as the suffixes of the queryOp_ labels below; getOperationVerb and getOperationType
     * turn each into a verb and a type.
     */
    private static final int QUERY_OP_FIND = 0;
    private static final int QUERY_OP_UPDATE = 1;
    private static final int QUERY_OP_REMOVE = 2;
    private static final int QUERY_OP_COUNT = 3;

    // per-thread call state
    private ThreadLocal threadState = new MongoStateLocal(this);
    /**
     * Copied from MongoProbeConfig each time setConfiguration runs.
     */
    boolean keepPrimitive;

    /**
     * Subclass factories; whatever they return is passed to ProbeHandler.fillTimingAndId, and the
     * payload later returned by exit() is handed to releaseOperation.
     */
    protected abstract OperationPayload createPayload(MongoFieldAccessor accessor, Object query, StringBuilder buf, int opType);

    protected abstract OperationPayload createBulkPayload(List ops, MongoFieldAccessor accessor, StringBuilder buf);

    protected abstract OperationPayload createNamedPayload(MongoFieldAccessor accessor, Object collName, String op, Object query, int mode, String text);

    protected abstract OperationPayload createWritePayload(Object result, MongoFieldAccessor accessor, StringBuilder buf);

    protected abstract void releaseOperation(MongoFieldAccessor accessor, OperationPayload info);

    /**
     * Returns null when the probe is not recording, and every enter handler that checks it then
     * does nothing.
     */
    protected MongoFieldAccessor activeContext() {
        if (this.contextImpl.isRecording()) {
            return getContext();
        } else {
            return null;
        }
    }

    public MongoFieldAccessor getContext() {
        return (MongoFieldAccessor) threadState.get();
    }

    @Override
    public ProbeMetaData getMetaData() {
        // Declares a probe with payloads, events and telemetry but no control object view, plus a
        // per-second operation count and an average execution time in microseconds.
        MetaDataImpl metaData = (MetaDataImpl) ProbeMetaData.create("MongoDB").payload(true).events(true).telemetry(true).controlObjectView(false);
        metaData.customTypeNames(new String[]{"Query", "Retrieve data", "Update", "Insert", "Delete", "Other"});
        metaData.addCustomTelemetry("Executed Operations", Unit.PER_SECOND, 1.0F, "eo", true);
        metaData.addCustomTelemetry("Average Operation Execution Time", Unit.MICROSECONDS, 1.0F, "at", true);
        return metaData;
    }

    public InterceptionMethod[] getInterceptionMethods() {
        // The same flag value is given to every definition below, and the single {0} array is
        // shared by every entry that passes only the first argument.
        int requiresContext = 24832;
        int[] firstParamIndex = {0};

        // Each entry names a driver class, method and JVM descriptor, a label, and which arguments
        // go to the enter handler. Variants of one call share a label: DBPort go and call both use
        // "go", and the DBApiLayer$MyCollection and DBCollectionImpl forms of find, update, remove
        // and insert share theirs. Most entries pass argument 0; go and call pass 0 and 1,
        // findAndModify passes 0 and 3, and bulk passes 1.
        return new InterceptionMethod[]{
                new InterceptionDefinition("com/mongodb/DBPort", "go", "(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;ZLcom/mongodb/DBDecoder;)Lcom/mongodb/Response;", requiresContext).setEnterParameterIndices(new int[]{0, 1}).setLabel("go"),
                new InterceptionDefinition("com/mongodb/DBPort", "call", "(Lcom/mongodb/OutMessage;Lcom/mongodb/DBCollection;Lcom/mongodb/DBDecoder;)Lcom/mongodb/Response;", requiresContext).setEnterParameterIndices(new int[]{0, 1}).setLabel("go"),
                new InterceptionDefinition("com.mongodb.DB", "command", "(Lcom/mongodb/DBObject;ILcom/mongodb/ReadPreference;Lcom/mongodb/DBEncoder;)Lcom/mongodb/CommandResult;", requiresContext).setEnterParameterIndices(firstParamIndex).setLabel("command"),
                new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "__find", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Ljava/util/Iterator;", requiresContext).setEnterParameterIndices(firstParamIndex).setLabel("queryOp_0"),
                new InterceptionDefinition("com.mongodb.DBCollectionImpl", "find", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;IIIILcom/mongodb/ReadPreference;Lcom/mongodb/DBDecoder;Lcom/mongodb/DBEncoder;)Lcom/mongodb/QueryResultIterator;", requiresContext).setEnterParameterIndices(firstParamIndex).setLabel("queryOp_0"),
                new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "update", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", requiresContext).setEnterParameterIndices(firstParamIndex).setLabel("queryOp_1"),
                new InterceptionDefinition("com.mongodb.DBCollectionImpl", "update", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", requiresContext).setEnterParameterIndices(firstParamIndex).setLabel("queryOp_1"),
                new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "remove", "(Lcom/mongodb/DBObject;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", requiresContext).setEnterParameterIndices(firstParamIndex).setLabel("queryOp_2"),
                new InterceptionDefinition("com.mongodb.DBCollectionImpl", "remove", "(Lcom/mongodb/DBObject;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", requiresContext).setEnterParameterIndices(firstParamIndex).setLabel("queryOp_2"),
                new InterceptionDefinition("com.mongodb.DBCollection", "getCount", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;JJLcom/mongodb/ReadPreference;)J", requiresContext).setEnterParameterIndices(firstParamIndex).setLabel("queryOp_3"),
                new InterceptionDefinition("com.mongodb.DBCollection", "findAndModify", "(Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;Lcom/mongodb/DBObject;ZLcom/mongodb/DBObject;ZZ)Lcom/mongodb/DBObject;", requiresContext).setEnterParameterIndices(new int[]{0, 3}).setLabel("findAndModify"),
                new InterceptionDefinition("com.mongodb.DBCollection", "mapReduce", "(Lcom/mongodb/MapReduceCommand;)Lcom/mongodb/MapReduceOutput;", requiresContext).setEnterParameterIndices(firstParamIndex).setLabel("mapReduce"),
                new InterceptionDefinition("com.mongodb.DBCollection", "mapReduce", "(Lcom/mongodb/DBObject;)Lcom/mongodb/MapReduceOutput;", requiresContext).setEnterParameterIndices(firstParamIndex).setLabel("mapReduce"),
                new InterceptionDefinition("com.mongodb.DBCollection", "group", "(Lcom/mongodb/GroupCommand;Lcom/mongodb/ReadPreference;)Lcom/mongodb/DBObject;", requiresContext).setEnterParameterIndices(firstParamIndex).setLabel("group"),
                new InterceptionDefinition("com.mongodb.DBCollection", "group", "(Lcom/mongodb/DBObject;)Lcom/mongodb/DBObject;", requiresContext).setEnterParameterIndices(firstParamIndex).setLabel("group"),
                new InterceptionDefinition("com.mongodb.DBApiLayer$MyCollection", "insert", "(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", requiresContext).setEnterParameterIndices(firstParamIndex).setLabel("insert"),
                new InterceptionDefinition("com.mongodb.DBCollectionImpl", "insert", "(Ljava/util/List;ZLcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/WriteResult;", requiresContext).setEnterParameterIndices(firstParamIndex).setLabel("insert"),
                new InterceptionDefinition("com.mongodb.DBCollection", "aggregate", "(Ljava/util/List;Lcom/mongodb/ReadPreference;)Lcom/mongodb/AggregationOutput;", requiresContext).setEnterParameterIndices(firstParamIndex).setLabel("aggregate"),
                new InterceptionDefinition("com.mongodb.DBCollectionImpl", "aggregate", "(Ljava/util/List;Lcom/mongodb/AggregationOptions;Lcom/mongodb/ReadPreference;)Lcom/mongodb/Cursor;", requiresContext).setEnterParameterIndices(firstParamIndex).setLabel("aggregate"),
                new InterceptionDefinition("com.mongodb.DBCollectionImpl", "executeBulkWriteOperation", "(ZLjava/util/List;Lcom/mongodb/WriteConcern;Lcom/mongodb/DBEncoder;)Lcom/mongodb/BulkWriteResult;", requiresContext).setEnterParameterIndices(new int[]{1}).setLabel("bulk")};
    }

    /**
     * Reads the op code and query from the outgoing message by reflection and maps the op code's
     * value to a type. It then hands the query, with a "[name] " prefix, to createPayload.
     */
    public void onQuery(Class clazz, Object collName, Object op, Object response) {
        MongoFieldAccessor ctx;
        if ((ctx = activeContext()) != null && collName != null && ctx.enter()) {
            Object opCode = ctx.readOpCode(op);
            Object query = ctx.readQuery(op);

            int opType = this.mapOpType(ctx, opCode);

            // When operation names are on, the text starts with metaData's name for the type, for
            // example the one for UPDATE when the op code value is 2001.
            StringBuilder sb = usesOperationNames() ? new StringBuilder(metaData.getOperationName(opType)) : new StringBuilder();
            appendCollectionName(ctx, response, sb);

            OperationPayload info = createPayload(ctx, query, sb, opType);
            ProbeHandler.fillTimingAndId(contextImpl, info);
        }

    }

    public void onQueryEnd(Class clazz) {
        finishOperation();
    }

    public void onCommand(Class clazz, Object response, Object op) {
        MongoFieldAccessor ctx;
        if ((ctx = activeContext()) != null) {
            // Commands are recorded against the fixed name "$cmd", so buildStatement drops any
            // verb and leaves 0, 1 and -1 values unmasked: {ping: 1} becomes "[$cmd] {ping: 1}".
            this.recordOperation(ctx, "$cmd", null, op, QUERY);
        }

    }

    public void onCommandEnd(Class clazz) {
        finishOperation();
    }

    /**
     * By default texts have no type prefix; a subclass returns true to prepend metaData's
     * operation name.
     */
    protected boolean usesOperationNames() {
        return false;
    }

    public void onInsert(Class clazz, Object collName, List ops) {
        MongoFieldAccessor ctx = activeContext();
        if (contextImpl.isRecording() && collName != null && ctx.enter()) {
            StringBuilder sb = usesOperationNames() ? new StringBuilder(metaData.getOperationName(INSERT)) : new StringBuilder();
            this.appendCollectionName(ctx, collName, sb);
            // createBulkPayload receives the whole document list together with the "[name] "
            // prefix.
            OperationPayload info = this.createBulkPayload(ops, ctx, sb);
            ProbeHandler.fillTimingAndId(contextImpl, info);
        }

    }

    public void onInsertEnd(Class clazz) {
        finishOperation();
    }

    /**
     * For example, opType 3 gives the verb "count" and type QUERY, while opType 2 gives no verb
     * and type DELETE.
     */
    public void onTypedOperation(int opType, Class clazz, Object collName, Object query) {
        MongoFieldAccessor ctx;
        if ((ctx = activeContext()) != null) {
            this.recordOperation(ctx, collName, this.getOperationVerb(opType), query, this.getOperationType(opType));
        }

    }

    public void onTypedOperationEnd(int opType, Class clazz) {
        this.finishOperation();
    }

    public void onFindAndModify(Class clazz, Object collName, Object query, boolean remove) {
        MongoFieldAccessor ctx;
        if ((ctx = activeContext()) != null) {
            // The remove flag selects DELETE, otherwise UPDATE; either way the text carries the
            // verb "findAndModify".
            this.recordOperation(ctx, collName, "findAndModify", query, remove ? DELETE : UPDATE);
        }

    }

    public void onFindAndModifyEnd(Class clazz) {
        this.finishOperation();
    }

    public void onMapReduce(Class clazz, Object collName, Object query) {
        MongoFieldAccessor ctx;
        if ((ctx = this.activeContext()) != null) {
            // A Map-shaped command yields its "query" entry; any other command object is asked for
            // getQuery through the accessor.
            if (query instanceof Map) {
                query = ((Map) query).get("query");
            } else {
                query = ctx.readAltQuery(query);
            }

            this.recordOperation(ctx, collName, "mapReduce", query, QUERY);
        }

    }

    public void onMapReduceEnd(Class clazz) {
        this.finishOperation();
    }

    public void onGroup(Class clazz, Object collName, Object param) {
        MongoFieldAccessor ctx;
        if ((ctx = this.activeContext()) != null) {
            // Likewise, the Map form yields its "key" entry and a command object yields its "keys"
            // field.
            if (param instanceof Map) {
                param = ((Map) param).get("key");
            } else {
                param = ctx.readKeys(param);
            }

            this.recordOperation(ctx, collName, "group", param, QUERY);
        }

    }

    public void onGroupEnd(Class clazz) {
        this.finishOperation();
    }

    public void onAggregate(Class clazz, Object collName, Object ops) {
        MongoFieldAccessor ctx;
        if ((ctx = this.activeContext()) != null) {
            this.recordOperation(ctx, collName, "aggregate", ops, QUERY);
        }

    }

    public void onAggregateEnd(Class clazz) {
        this.finishOperation();
    }

    public void onBulkWrite(Class clazz, Object collName, Object ops) {
        MongoFieldAccessor ctx;
        if ((ctx = activeContext()) != null && collName != null && ctx.enter()) {
            // When prefixes are on, a bulk write always carries the INSERT type name, whatever it
            // contains; the text reads, for example, "[users] bulk write operation".
            StringBuilder sb = usesOperationNames() ? new StringBuilder(metaData.getOperationName(INSERT)) : new StringBuilder();
            this.appendCollectionName(ctx, collName, sb);
            sb.append("bulk write operation");
            OperationPayload info = this.createWritePayload(ops, ctx, sb);
            ProbeHandler.fillTimingAndId(contextImpl, info);
        }

    }

    public void onBulkWriteEnd(Class clazz) {
        this.finishOperation();
    }

    private void finishOperation() {
        // Uses getContext rather than activeContext, so the exit runs whatever the recording state
        // is when the call ends; a null from exit means there is nothing to time, notify or
        // release.
        MongoFieldAccessor ctx = getContext();
        OperationPayload info = (OperationPayload) ctx.exit(this);
        if (info != null) {
            info.calculateTime(contextImpl);
            this.onOperationEnd(ctx, info);
            this.releaseOperation(ctx, info);
        }

    }

    /**
     * Hook for subclasses that does nothing here; it runs after the time is computed and before
     * the payload is released.
     */
    protected void onOperationEnd(MongoFieldAccessor accessor, OperationPayload info) {
    }

    /**
     * Only find and count get a verb; update and remove yield null, so their text has none.
     */
    private String getOperationVerb(int op) {
        switch (op) {
            case QUERY_OP_FIND:
                return "find";
            case QUERY_OP_COUNT:
                return "count";
            default:
                return null;
        }
    }

    /**
     * The default label sits on the find case, so count and any unknown value fall through to
     * QUERY.
     */
    private int getOperationType(int op) {
        switch (op) {
            default:
            case QUERY_OP_FIND:
                return QUERY;
            case QUERY_OP_UPDATE:
                return UPDATE;
            case QUERY_OP_REMOVE:
                return DELETE;
        }
    }

    /**
     * A null collection name or a refused enter() records nothing; the text is always built with
     * values masked.
     */
    private void recordOperation(MongoFieldAccessor accessor, Object collectionName, String functionName, Object query, int mode) {
        if (collectionName != null && accessor.enter()) {
            String text = this.buildStatement(accessor, collectionName, functionName, query, mode, false);
            OperationPayload info = this.createNamedPayload(accessor, collectionName, functionName, query, mode, text);
            ProbeHandler.fillTimingAndId(contextImpl, info);
        }

    }

    /**
     * Example with prefixes off: name "users", verb "find" and query {age: 30, active: 1} give
     * "[users] find {age: ?, active: ?}". The 1 is masked because a verb is present.
     */
    String buildStatement(MongoFieldAccessor ctx, Object collectionName, String functionName, Object query, int mode, boolean withValues) {
        StringBuilder sb = usesOperationNames() ? new StringBuilder(metaData.getOperationName(mode)) : new StringBuilder();
        String name = this.appendCollectionName(ctx, collectionName, sb);

        // Command and system collections drop the verb, which also lets appendMap show 0, 1 and -1
        // values.
        boolean isCommandOrSystem = name.equals("$cmd") || name.startsWith("system.");
        if (isCommandOrSystem) {
            functionName = null;
        }

        if (functionName != null) {
            sb.append(functionName).append(" ");
        }

        Iterator it;
        if (query instanceof List) {
            sb.append('[');
            boolean first = true;

            // The update clause appends each element after the body has written any separator, so
            // ", " goes only between elements and an empty list gives "[]".
            for (it = ((List) query).iterator(); it.hasNext(); this.appendValue(functionName, it.next(), withValues, sb)) {
                if (first) {
                    first = false;
                } else {
                    sb.append(", ");
                }
            }

            sb.append(']');
        } else {
            this.appendValue(functionName, query, withValues, sb);
        }

        return sb.toString();
    }

    void appendValue(String functionName, Object obj, boolean withValues, StringBuilder sb) {
        // Without values a map is masked. With values, or for anything that is not a map, the
        // object's toString is written, and null becomes "{}".
        if (!withValues && obj instanceof Map) {
            this.appendMap((Map) obj, functionName, sb);
        } else if (obj == null) {
            sb.append("{}");
        } else {
            sb.append(obj);
        }

    }

    // Values are masked with "?" except nested maps and, without a function name, 0/1/-1 flags.
    private void appendMap(Map map, String functionName, StringBuilder sb) {
        sb.append("{");
        boolean first = true;

        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }

            Map.Entry<Object, Object> entry = (Map.Entry) it.next();
            sb.append(entry.getKey());
            sb.append(": ");
            Object val = entry.getValue();
            if (val instanceof Map) {
                // Nested maps keep the same functionName, so the masking rules hold at every
                // depth: with no verb, {x: 1, y: 5, z: {w: -1}} becomes {x: 1, y: ?, z: {w: -1}}.
                this.appendMap((Map) val, functionName, sb);
            } else if (functionName == null && this.isSmallInt(val)) {
                sb.append(val);
            } else {
                sb.append("?");
            }
        }

        sb.append("}");
    }


    /**
     * Only an Integer counts; a Long 1 or a Double 1.0 is masked.
     */
    private boolean isSmallInt(Object obj) {
        if (obj instanceof Integer) {
            int val = (Integer) obj;
            return val == 0 || val == 1 || val == -1;
        } else {
            return false;
        }
    }

    /**
     * Writes the name in brackets followed by a space and returns the bare name. A non-String is
     * asked for getName, and a null answer becomes "<unknown>".
     */
    private String appendCollectionName(MongoFieldAccessor ctx, Object collectionName, StringBuilder sb) {
        sb.append("[");
        String result;
        if (collectionName instanceof String) {
            sb.append(collectionName);
            result = (String) collectionName;
        } else {
            String resolvedName = ctx.readName(collectionName);
            if (resolvedName != null) {
                sb.append(resolvedName);
            } else {
                sb.append("<unknown>");
                resolvedName = "<unknown>";
            }

            result = resolvedName;
        }

        sb.append("] ");
        return result;
    }

    // Maps MongoDB wire protocol op codes to operation types.
    private int mapOpType(MongoFieldAccessor accessor, Object op) {
        // A missing op code, or one whose value is null, gives OTHER.
        if (op == null) {
            return OTHER;
        } else {
            Integer opCode = accessor.readValue(op);
            if (opCode == null) {
                return OTHER;
            } else {
                // For example, a value of 2004 gives QUERY and 2005 gives RETRIEVE_DATA; any value
                // not listed gives OTHER.
                switch (opCode) {
                    case 2001:
                        return UPDATE;
                    case 2002:
                        return INSERT;
                    case 2004:
                        return QUERY;
                    case 2005:
                        return RETRIEVE_DATA;
                    case 2006:
                        return DELETE;
                    default:
                        return OTHER;
                }
            }
        }
    }

    @Override
    public void setConfiguration(ProbeConfiguration configuration, ToggleState toggleState, boolean reconfigure) {
        super.setConfiguration(configuration, toggleState, reconfigure);
        // The configuration must be a MongoProbeConfig; otherwise this cast throws
        // ClassCastException after the superclass has already applied it.
        MongoProbeConfig cfg = (MongoProbeConfig) configuration;
        keepPrimitive = cfg.isKeepPrimitiveData();
    }


}
