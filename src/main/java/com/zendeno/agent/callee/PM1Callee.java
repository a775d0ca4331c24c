/*
 * Forwards JDBC statement, batch, prepare, connection and parameter-binding events to one shared
 * probe kept in a static field. Every static method copies that field into a local, returns at
 * once when it is null, calls the single matching probe method with its own arguments, and hands
 * anything that call throws to handleThrowable. The execute, execBatch, prepare and execPrep
 * methods come as enter, exit and exception triples. The typed setX methods other than setStream
 * and setNull all feed enterSetParameter. Statement methods assign the JdbcProbe field to a
 * StatementProbe local without a cast, which compiles only because JdbcProbe is a subtype of
 * StatementProbe.
 */
package com.zendeno.agent.callee;

import com.zendeno.agent.probe.builtin.JdbcProbe;
import com.zendeno.agent.probe.builtin.StatementProbe;

public class PM1Callee
{
    /**
     * Shared by every method in this class and read on each call, so assigning a probe turns
     * forwarding on and setting it back to null turns it off with no other step.
     */
    public static JdbcProbe probe;


    /**
     * The field is read once into a local so the null check and the call use the same reference,
     * even if another thread reassigns the field between them. The float goes to the same
     * enterSetParameter as the other primitive setters; which overload receives it is decided by
     * JdbcProbe's declarations.
     */
    public static void __ejt_i_enter_setFloat(Class clazz, Object support, int parameterIndex, float x) throws Throwable {
        JdbcProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterSetParameter(clazz, support, parameterIndex, x);
        }
        catch (Throwable throwable) {
            // Any Throwable from the probe, Errors included, is passed to handleThrowable and not
            // rethrown here, so it reaches the caller only if handleThrowable itself throws.
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * sql arrives as Object and is cast to String inside the try: a null stays null, while a
     * non-String raises ClassCastException, which the catch sends to handleThrowable, so
     * enterExecute is skipped for that call.
     */
    public static void __ejt_i_enter_execute(Class clazz, Object support, Object sql) throws Throwable {
        StatementProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterExecute(clazz, support, (String)sql);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Only clazz is passed on exit; the statement object and SQL given to the enter call are not
     * repeated here.
     */
    public static void __ejt_i_exit_execute(Class clazz) throws Throwable {
        StatementProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitExecute(clazz);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Exception methods take the Throwable first and clazz second, the reverse of enter methods,
     * where clazz always leads.
     */
    public static void __ejt_i_exception_execute(Throwable exception, Class clazz) throws Throwable {
        StatementProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exceptionExecute(exception, clazz);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Exit methods that carry a support object take it before clazz, as here and in
     * __ejt_i_exit_prepare and __ejt_i_exit_getConnection.
     */
    public static void __ejt_i_exit_connect(Object support, Class clazz) throws Throwable {
        JdbcProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitConnect(support, clazz);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Carries no SQL text, unlike __ejt_i_enter_addBatch, which casts and forwards one.
     */
    public static void __ejt_i_enter_addBatchPrep(Class clazz, Object support) throws Throwable {
        StatementProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterAddBatchPrep(clazz, support);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Forwarded only on entry; this class has no exit or exception method for clearBatch.
     */
    public static void __ejt_i_enter_clearBatch(Class clazz, Object support) throws Throwable {
        StatementProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterClearBatch(clazz, support);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Shaped like the execute triple but with no SQL argument, so the probe gets only the class
     * and support object at entry.
     */
    public static void __ejt_i_enter_execBatch(Class clazz, Object support) throws Throwable {
        StatementProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterExecBatch(clazz, support);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Closes the execBatch triple on normal return; only clazz is passed.
     */
    public static void __ejt_i_exit_execBatch(Class clazz) throws Throwable {
        StatementProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitExecBatch(clazz);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * The exception argument is forwarded as given; it is distinct from the throwable caught
     * below, which comes from the probe call.
     */
    public static void __ejt_i_exception_execBatch(Throwable exception, Class clazz) throws Throwable {
        StatementProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exceptionExecBatch(exception, clazz);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Uses the same String cast as __ejt_i_enter_execute, with the same outcome for null or
     * non-String sql.
     */
    public static void __ejt_i_enter_prepare(Class clazz, Object support, Object sql) throws Throwable {
        StatementProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterPrepare(clazz, support, (String)sql);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * The support value goes to exitPrepare uncast, so any object or null reaches the probe.
     */
    public static void __ejt_i_exit_prepare(Object support, Class clazz) throws Throwable {
        StatementProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitPrepare(support, clazz);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Completes the prepare triple, forwarding the exception and clazz unchanged.
     */
    public static void __ejt_i_exception_prepare(Throwable exception, Class clazz) throws Throwable {
        StatementProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exceptionPrepare(exception, clazz);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * stream is forwarded uncast, so any object or null reaches enterSetStream; streams are kept
     * apart from the typed values sent to enterSetParameter.
     */
    public static void __ejt_i_enter_setStream(Class clazz, Object support, int parameterIndex, Object stream) throws Throwable {
        JdbcProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterSetStream(clazz, support, parameterIndex, stream);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Same routing as __ejt_i_enter_setFloat, with a boolean value.
     */
    public static void __ejt_i_enter_setBoolean(Class clazz, Object support, int parameterIndex, boolean x) throws Throwable {
        JdbcProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterSetParameter(clazz, support, parameterIndex, x);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_enter_addBatch(Class clazz, Object support, Object sql) throws Throwable {
        StatementProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterAddBatch(clazz, support, (String)sql);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Entry only, typed as JdbcProbe; there is no exit or exception method for close here.
     */
    public static void __ejt_i_enter_close(Class clazz, Object support) throws Throwable {
        JdbcProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterClose(clazz, support);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_enter_setDouble(Class clazz, Object support, int parameterIndex, double x) throws Throwable {
        JdbcProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterSetParameter(clazz, support, parameterIndex, x);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * A short value, routed to enterSetParameter like the other primitive setters.
     */
    public static void __ejt_i_enter_setShort(Class clazz, Object support, int parameterIndex, short x) throws Throwable {
        JdbcProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterSetParameter(clazz, support, parameterIndex, x);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Takes no value, only the index, and goes to enterSetNull rather than enterSetParameter, so
     * null binds reach the probe through their own method.
     */
    public static void __ejt_i_enter_setNull(Class clazz, Object support, int parameterIndex) throws Throwable {
        JdbcProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterSetNull(clazz, support, parameterIndex);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * x is an Object and may be null; it is passed uncast to enterSetParameter, whereas binds made
     * through setNull go to enterSetNull.
     */
    public static void __ejt_i_enter_setObject(Class clazz, Object support, int parameterIndex, Object x) throws Throwable {
        JdbcProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterSetParameter(clazz, support, parameterIndex, x);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    public static void __ejt_i_enter_setByte(Class clazz, Object support, int parameterIndex, byte x) throws Throwable {
        JdbcProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterSetParameter(clazz, support, parameterIndex, x);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Entry of the execPrep triple; like execBatch it takes no SQL, so only clazz and support are
     * passed.
     */
    public static void __ejt_i_enter_execPrep(Class clazz, Object support) throws Throwable {
        StatementProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterExecPrep(clazz, support);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Normal-return end of execPrep; only clazz is forwarded.
     */
    public static void __ejt_i_exit_execPrep(Class clazz) throws Throwable {
        StatementProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitExecPrep(clazz);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Failure end of execPrep, with the Throwable ahead of clazz.
     */
    public static void __ejt_i_exception_execPrep(Throwable exception, Class clazz) throws Throwable {
        StatementProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exceptionExecPrep(exception, clazz);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * An int value, routed to enterSetParameter like the other primitive setters.
     */
    public static void __ejt_i_enter_setInt(Class clazz, Object support, int parameterIndex, int x) throws Throwable {
        JdbcProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterSetParameter(clazz, support, parameterIndex, x);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * Only exit is forwarded for getConnection, as for connect; support comes before clazz.
     */
    public static void __ejt_i_exit_getConnection(Object support, Class clazz) throws Throwable {
        JdbcProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.exitGetConnection(support, clazz);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }

    /**
     * A long value, the last of the typed setters that share enterSetParameter.
     */
    public static void __ejt_i_enter_setLong(Class clazz, Object support, int parameterIndex, long x) throws Throwable {
        JdbcProbe probe = PM1Callee.probe;
        if (probe == null) {
            return;
        }
        try {
            probe.enterSetParameter(clazz, support, parameterIndex, x);
        }
        catch (Throwable throwable) {
            PM1Callee.probe.handleThrowable(throwable);
        }
    }
}
