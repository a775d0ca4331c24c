package com.zendeno.agent.probe.jpa;

import com.zendeno.agent.Agent;
import com.zendeno.agent.callee.PM1Callee;
import com.zendeno.agent.callee.PM14Callee;
import com.zendeno.agent.callee.PM15Callee;
import com.zendeno.agent.callee.PM16Callee;
import com.zendeno.agent.callee.PM17Callee;
import com.zendeno.agent.callee.PM18Callee;
import com.zendeno.agent.probe.ProbeTestSupport;
import com.zendeno.agent.probe.collect.PayloadCollector;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.events.BaseProbeEvent;
import com.zendeno.agent.ZendeNoThreadManager;
import com.zendeno.agent.probe.structures.CircularEventList;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.engine.jdbc.batch.internal.BasicBatchKey;
import org.hibernate.engine.jdbc.batch.internal.BatchingBatch;
import org.hibernate.engine.spi.ActionQueue;
import org.hibernate.engine.spi.LoadQueryInfluencers;
import org.hibernate.engine.spi.SessionFactoryImplementor;
import org.hibernate.engine.spi.SessionImplementor;
import org.hibernate.loader.entity.EntityLoader;
import org.hibernate.persister.entity.OuterJoinLoadable;
import org.hibernate.LockMode;
import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.jdbc.Expectations;
import org.hibernate.persister.entity.AbstractEntityPersister;
import org.hibernate.LockOptions;
import org.apache.openjpa.jdbc.conf.JDBCConfigurationImpl;
import org.apache.openjpa.jdbc.kernel.JDBCBrokerFactory;
import org.apache.openjpa.jdbc.schema.Table;
import org.apache.openjpa.jdbc.sql.Row;
import org.apache.openjpa.jdbc.sql.RowImpl;
import org.apache.openjpa.kernel.Broker;
import org.apache.openjpa.kernel.Query;
import org.apache.openjpa.persistence.OpenJPAPersistence;
import org.eclipse.persistence.internal.databaseaccess.DatabaseAccessor;
import org.eclipse.persistence.internal.databaseaccess.DatasourceAccessor;
import org.eclipse.persistence.internal.databaseaccess.DynamicSQLBatchWritingMechanism;
import org.eclipse.persistence.descriptors.RelationalDescriptor;
import org.eclipse.persistence.internal.jpa.EJBQueryImpl;
import org.eclipse.persistence.internal.jpa.EntityManagerImpl;
import org.eclipse.persistence.internal.sessions.UnitOfWorkImpl;
import org.eclipse.persistence.queries.InsertObjectQuery;
import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.queries.SQLCall;
import org.eclipse.persistence.sessions.DatabaseLogin;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The JPA probes ("builtin.PersistenceProbe"): each test makes the PM14-PM18 callee calls that the
 * instrumented provider methods would make, with real objects of Hibernate 5.6, EclipseLink 2.7 and
 * OpenJPA 2.4, and reads the payloads and events the JPA probe recorded. Hibernate 3 (PM14) is reached
 * only where it shares code and objects with Hibernate 5 (the query path).
 */
class JpaProbesTest {

    @Entity(name = "Item")
    public static class Item {
        @Id
        public Long id;
        public String name;

        public Item() {
        }

        Item(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final String ITEM = Item.class.getName();
    static SessionFactory sessionFactory;

    @BeforeAll
    static void setUp() {
        sessionFactory = new Configuration()
                .setProperty("hibernate.connection.url", "jdbc:h2:mem:jpaprobes;DB_CLOSE_DELAY=-1")
                .setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect")
                .setProperty("hibernate.hbm2ddl.auto", "create")
                .addAnnotatedClass(Item.class)
                .buildSessionFactory();
    }

    @AfterAll
    static void tearDown() {
        Agent.setProbeRecording("builtin.PersistenceProbe", false, false, false);
        sessionFactory.close();
    }

    /** The actions Hibernate queued for the session's pending persists ("insertions") or deletes ("deletions"). */
    static List<Object> queued(Session session, String kind) throws Exception {
        ActionQueue queue = ((SessionImplementor)session).getActionQueue();
        Field actions = ActionQueue.class.getDeclaredField(kind);
        actions.setAccessible(true);
        List<Object> result = new ArrayList<>();
        ((Iterable<?>)actions.get(queue)).forEach(result::add);
        return result;
    }

    /** The load-plan entity loader Item's persister uses for a get. */
    static Object loadPlanLoader(Session session) throws Exception {
        AbstractEntityPersister persister = (AbstractEntityPersister)((SessionImplementor)session).getFactory().getMetamodel().entityPersister(ITEM);
        Method method = AbstractEntityPersister.class.getDeclaredMethod("getAppropriateLoader", LockOptions.class, SharedSessionContractImplementor.class);
        method.setAccessible(true);
        return method.invoke(persister, LockOptions.NONE, session);
    }

    static List<String> sorted(String... descriptions) {
        return Arrays.stream(descriptions).sorted().collect(Collectors.toList());
    }

    /** The descriptions of the recorded payloads (the collector merges equal ones, in no order). */
    static List<String> sorted(PayloadCollector collector) {
        return sorted(ProbeTestSupport.payloads(collector).toArray(new String[0]));
    }

    /** The event texts the probe added on this thread since the last call, oldest first. */
    static List<String> events(PayloadCollector collector) {
        List<String> texts = new ArrayList<>();
        CircularEventList list = ZendeNoThreadManager.getZendeNoThreadManager().getAndResetEvents(collector);
        for (Iterator it = list == null ? null : list.iterator(); it != null && it.hasNext(); ) {
            texts.add(0, String.valueOf(((BaseProbeEvent)it.next()).getDescriptor()));
        }
        return texts;
    }

    @Test
    void hibernate5() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.PersistenceProbe");
        events(collector);
        try (Session session = sessionFactory.openSession()) {
            session.beginTransaction();
            // HQL query (Hibernate 3 shares the query path: PM14 with the same Query object)
            org.hibernate.query.Query query = session.createQuery("from Item");
            PM15Callee.__ejt_i_enter_query_0(query.getClass(), query);
            PM15Callee.__ejt_i_enter_autoFlush(session.getClass(), session);
            session.doWork(connection -> executeRecorded(connection.createStatement(), "select id from Item"));
            PM15Callee.__ejt_i_exit_autoFlush(session.getClass());
            query.list();
            session.doWork(connection -> executeRecorded(connection.createStatement(), "select name from Item"));
            PM15Callee.__ejt_i_exit_query_0(query.getClass());
            PM14Callee.__ejt_i_enter_query_1(query.getClass(), query);
            PM14Callee.__ejt_i_exit_query_1(query.getClass());

            // criteria, rendered from its projection, restrictions and orderings
            Criteria criteria = session.createCriteria(Item.class).setProjection(Projections.property("name"))
                    .add(Restrictions.eq("name", "a")).add(Restrictions.gt("id", 3L)).addOrder(Order.desc("name"));
            PM15Callee.__ejt_i_enter_criteria(criteria.getClass(), criteria);
            criteria.list();
            PM15Callee.__ejt_i_exit_criteria(criteria.getClass());

            // a load through the load plan of the entity persister
            Object loader = loadPlanLoader(session);
            PM15Callee.__ejt_i_enter_loadPlan(loader.getClass(), loader);
            session.get(Item.class, 7L);
            PM15Callee.__ejt_i_exit_loadPlan(loader.getClass());
            // and through a classic entity loader
            SessionFactoryImplementor factory = ((SessionImplementor)session).getFactory();
            EntityLoader classic = new EntityLoader((OuterJoinLoadable)factory.getMetamodel().entityPersister(ITEM),
                    LockMode.NONE, factory, LoadQueryInfluencers.NONE);
            PM15Callee.__ejt_i_enter_load(EntityLoader.class, classic);
            PM15Callee.__ejt_i_exit_load(EntityLoader.class);

            // an insert action queued by persist and a delete action queued by delete, each executed by a flush
            Item item = new Item(1, "a");
            session.persist(item);
            for (String kind : new String[]{"insertions", "deletions"}) {
                if (kind.equals("deletions")) {
                    session.delete(item);
                }
                Object action = queued(session, kind).get(0);
                PM15Callee.__ejt_i_enter_addAction(ActionQueue.class, ((SessionImplementor)session).getActionQueue(), action);
                PM15Callee.__ejt_i_enter_execute(action.getClass(), action);
                session.flush();
                PM15Callee.__ejt_i_exit_execute(action.getClass());
            }
            session.getTransaction().rollback();
        }
        assertEquals(sorted("Query: from Item", "SQL Query: from Item",
                "Criteria: select name from " + ITEM + " where name=a and id>3 order by name desc", "Get: " + ITEM, "Insert: " + ITEM, "Remove: " + ITEM),
                sorted(collector));
        assertEquals(List.of("from Item", "from Item", "select name from " + ITEM + " where name=a and id>3 order by name desc", ITEM, ITEM, ITEM, ITEM), events(collector));
        assertEquals(2, payload(collector, "Get: " + ITEM).getCount());
        // the JDBC statement run inside the query is its secondary payload, not the one of its auto flush
        BasePayloadInfo hql = payload(collector, "Query: from Item");
        assertEquals(List.of("select name from Item"), hql.getSecondaryPayloads().stream()
                .map(p -> ((BasePayloadInfo)p).getDescription()).collect(Collectors.toList()));
    }

    /** Each method of Hibernate 5's persistent collections that the probe intercepts exists with that descriptor. */
    @Test
    void interceptedCollectionMethodsMatchHibernate5() throws Exception {
        assertTrue(ProbeTestSupport.assertInterceptedMethodsExist(PM15Callee.probe.getInterceptionMethods(), Hibernate4Probe.COLLECTION_PACKAGE) > 0);
    }

    static BasePayloadInfo payload(PayloadCollector collector, String description) {
        for (Object payload : collector.getPayloads()) {
            if (((BasePayloadInfo)payload).getDescription().equals(description)) {
                return (BasePayloadInfo)payload;
            }
        }
        throw new AssertionError(description);
    }

    /** A statement executed as the instrumented JDBC driver would report it, with the JDBC probe recording. */
    static void executeRecorded(Statement statement, String sql) {
        ProbeTestSupport.record("builtin.JdbcProbe");
        try {
            PM1Callee.__ejt_i_enter_execute(statement.getClass(), statement, sql);
            statement.execute(sql);
            PM1Callee.__ejt_i_exit_execute(statement.getClass());
        } catch (Throwable t) {
            throw new AssertionError(t);
        } finally {
            Agent.setProbeRecording("builtin.JdbcProbe", false, false, false);
        }
    }

    /**
     * Depth and scope: batched inserts get their payloads when the outermost executeBatch returns,
     * one per batched action; a failed load plan or query records nothing and leaves no open
     * operation behind for the next call.
     */
    @Test
    void hibernateBatchDepthAndFailedScopes() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.PersistenceProbe");
        try (Session session = sessionFactory.openSession()) {
            session.beginTransaction();
            session.persist(new Item(11, "b"));
            session.persist(new Item(12, "c"));
            List<Object> actions = queued(session, "insertions");
            SessionImplementor impl = (SessionImplementor)session;
            BatchingBatch batch = new BatchingBatch(new BasicBatchKey("Item#INSERT", Expectations.NONE), impl.getJdbcCoordinator(), 10);
            PreparedStatement statement = batch.getBatchStatement("insert into Item (name, id) values (?, ?)", false);
            for (Object action : actions) {
                PM15Callee.__ejt_i_enter_addAction(ActionQueue.class, impl.getActionQueue(), action);
                PM15Callee.__ejt_i_enter_execute(action.getClass(), action);
                PM15Callee.__ejt_i_enter_addToBatch(BatchingBatch.class, batch);
                PM15Callee.__ejt_i_exit_execute(action.getClass());
            }
            assertEquals(List.of(), ProbeTestSupport.payloads(collector), "deferred until the batch runs");
            PM15Callee.__ejt_i_enter_performExecution(BatchingBatch.class, batch);
            PM15Callee.__ejt_i_enter_execBatch(statement.getClass(), statement);
            PM15Callee.__ejt_i_enter_execBatch(statement.getClass(), statement);
            PM15Callee.__ejt_i_exit_execBatch(statement.getClass());
            assertEquals(List.of(), ProbeTestSupport.payloads(collector), "nested executeBatch");
            PM15Callee.__ejt_i_exit_execBatch(statement.getClass());
            PM15Callee.__ejt_i_exit_performExecution(BatchingBatch.class);
            assertEquals(List.of("Insert: " + ITEM), ProbeTestSupport.payloads(collector));
            assertEquals(2, ((BasePayloadInfo)collector.getPayloads().iterator().next()).getCount());

            collector.clearPayloads();
            Object loader = loadPlanLoader(session);
            PM15Callee.__ejt_i_enter_loadPlan(loader.getClass(), loader);
            PM15Callee.__ejt_i_exception_loadPlan(new RuntimeException(), loader.getClass());
            org.hibernate.query.Query query = session.createQuery("from Item i where i.id = 1");
            PM15Callee.__ejt_i_enter_query_0(query.getClass(), query);
            PM15Callee.__ejt_i_exception_query_0(new RuntimeException(), query.getClass());
            PM15Callee.__ejt_i_enter_query_0(query.getClass(), query);
            PM15Callee.__ejt_i_exit_query_0(query.getClass());
            assertEquals(List.of("Query: from Item i where i.id = 1"), ProbeTestSupport.payloads(collector));
            session.getTransaction().rollback();
        }
    }

    /** EclipseLink (PM16): a JPQL query, a query without text described by its SQL call, a find, an insert written by a modify query. */
    @Test
    void eclipseLink() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.PersistenceProbe");
        ReadAllQuery jpql = new ReadAllQuery(Item.class);
        jpql.setJPQLString("select i from Item i");
        EJBQueryImpl query = new EJBQueryImpl(jpql, null);
        PM16Callee.__ejt_i_enter_executeRead(EJBQueryImpl.class, query);
        PM16Callee.__ejt_i_exit_executeRead(EJBQueryImpl.class);

        DatabaseAccessor accessor = new DatabaseAccessor();
        ReadAllQuery plain = new ReadAllQuery(Item.class);
        EJBQueryImpl plainQuery = new EJBQueryImpl(plain, null);
        SQLCall select = new SQLCall("SELECT ID, NAME FROM ITEM");
        PM16Callee.__ejt_i_enter_executeRead(EJBQueryImpl.class, plainQuery);
        PM16Callee.__ejt_i_enter_basicExecuteCall(DatabaseAccessor.class, accessor, select, plain);
        PM16Callee.__ejt_i_exit_basicExecuteCall(DatabaseAccessor.class);
        PM16Callee.__ejt_i_exit_executeRead(EJBQueryImpl.class);

        RelationalDescriptor descriptor = new RelationalDescriptor();
        descriptor.setJavaClass(Item.class);
        descriptor.setTableName("ITEM");
        PM16Callee.__ejt_i_enter_findInternal(EntityManagerImpl.class, null, descriptor);
        PM16Callee.__ejt_i_exit_findInternal(EntityManagerImpl.class);

        Item item = new Item(3, "x");
        PM16Callee.__ejt_i_enter_registerNewClone(UnitOfWorkImpl.class, null, item, new Object());
        SQLCall insert = new SQLCall("INSERT INTO ITEM (ID, NAME) VALUES (3, 'x')");
        PM16Callee.__ejt_i_enter_basicExecuteCall(DatabaseAccessor.class, accessor, insert, new InsertObjectQuery(item));
        PM16Callee.__ejt_i_exit_basicExecuteCall(DatabaseAccessor.class);
        assertEquals(sorted("Query: select i from Item i", "Criteria: SELECT ID, NAME FROM ITEM", "Get: " + ITEM, "Insert: " + ITEM),
                sorted(collector));
    }

    /**
     * EclipseLink batch writing: inserts whose appendCall grew the batch are deferred and recorded when
     * executeBatchedStatements returns; one whose appendCall added nothing is recorded at once.
     */
    @Test
    void eclipseLinkBatch() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.PersistenceProbe");
        DatabaseAccessor accessor = new DatabaseAccessor();
        Field login = DatasourceAccessor.class.getDeclaredField("login");
        login.setAccessible(true);
        login.set(accessor, new DatabaseLogin());
        DynamicSQLBatchWritingMechanism mechanism = new DynamicSQLBatchWritingMechanism(accessor);
        Field sqlStrings = DynamicSQLBatchWritingMechanism.class.getDeclaredField("sqlStrings");
        sqlStrings.setAccessible(true);
        for (int id = 31; id <= 33; id++) {
            Item item = new Item(id, "b");
            PM16Callee.__ejt_i_enter_registerNewClone(UnitOfWorkImpl.class, null, item, new Object());
            SQLCall call = new SQLCall("INSERT INTO ITEM (ID, NAME) VALUES (" + id + ", 'b')");
            PM16Callee.__ejt_i_enter_basicExecuteCall(DatabaseAccessor.class, accessor, call, new InsertObjectQuery(item));
            PM16Callee.__ejt_i_enter_appendCall_1(DynamicSQLBatchWritingMechanism.class, mechanism, call);
            if (id < 33) {
                ((List<String>)sqlStrings.get(mechanism)).add(call.getSQLString());
            }
            PM16Callee.__ejt_i_exit_appendCall_1(DynamicSQLBatchWritingMechanism.class);
            PM16Callee.__ejt_i_exit_basicExecuteCall(DatabaseAccessor.class);
        }
        assertEquals(List.of("Insert: " + ITEM), ProbeTestSupport.payloads(collector));
        assertEquals(1, payload(collector, "Insert: " + ITEM).getCount(), "the call that did not join the batch");
        PM16Callee.__ejt_i_enter_executeBatched_1(DynamicSQLBatchWritingMechanism.class, mechanism);
        PM16Callee.__ejt_i_exit_executeBatched_1(DynamicSQLBatchWritingMechanism.class);
        assertEquals(3, payload(collector, "Insert: " + ITEM).getCount());
    }

    /** OpenJPA (PM17): a query of a real broker and a find; the row actions of OpenJPA map to the JPA operations. */
    @Test
    void openJpa() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.PersistenceProbe");
        JDBCConfigurationImpl conf = new JDBCConfigurationImpl();
        conf.setConnectionDriverName("org.h2.Driver");
        conf.setConnectionURL("jdbc:h2:mem:openjpa;DB_CLOSE_DELAY=-1");
        conf.setMetaDataFactory("org.apache.openjpa.persistence.jdbc.PersistenceMappingFactory");
        Broker broker = new JDBCBrokerFactory(conf).newBroker();
        try {
            Query query = broker.newQuery("javax.persistence.JPQL", "select i from Item i");
            PM17Callee.__ejt_i_enter_execute(query.getClass(), query);
            PM17Callee.__ejt_i_exit_execute(query.getClass());
            Query nativeQuery = broker.newQuery("openjpa.SQL", "SELECT ID FROM ITEM");
            PM17Callee.__ejt_i_enter_execute(nativeQuery.getClass(), nativeQuery);
            PM17Callee.__ejt_i_exit_execute(nativeQuery.getClass());
            Object entityManager = OpenJPAPersistence.toEntityManager(broker);
            PM17Callee.__ejt_i_enter_find(entityManager.getClass(), entityManager, Item.class);
            PM17Callee.__ejt_i_exit_find(entityManager.getClass());
            assertEquals(sorted("Query: select i from Item i", "SQL Query: SELECT ID FROM ITEM", "Get: " + ITEM), sorted(collector));

            Method operation = OpenJpaReflector.class.getDeclaredMethod("getRowOperation", Object.class);
            operation.setAccessible(true);
            OpenJpaReflector reflector = new OpenJpaReflector();
            assertEquals(JpaProbe.INSERT, operation.invoke(reflector, new RowImpl(new Table(), Row.ACTION_INSERT)));
            assertEquals(JpaProbe.REMOVE, operation.invoke(reflector, new RowImpl(new Table(), Row.ACTION_DELETE)));
            assertEquals(JpaProbe.UPDATE, operation.invoke(reflector, new RowImpl(new Table(), Row.ACTION_UPDATE)));
        } finally {
            broker.close();
        }
    }

    /** The provider-neutral probe (PM18) on javax.persistence interfaces, here Hibernate's: query, persist, remove. */
    @Test
    void mockJpa() throws Throwable {
        PayloadCollector collector = ProbeTestSupport.record("builtin.PersistenceProbe");
        try (Session session = sessionFactory.openSession()) {
            session.beginTransaction();
            javax.persistence.Query query = session.createQuery("from Item");
            PM18Callee.__ejt_i_enter_query(javax.persistence.Query.class, query);
            query.getResultList();
            PM18Callee.__ejt_i_exit_query(javax.persistence.Query.class);
            Item item = new Item(21, "m");
            PM18Callee.__ejt_i_enter_operation_6(EntityManager.class, session, item);
            session.persist(item);
            PM18Callee.__ejt_i_exit_operation_6(EntityManager.class);
            PM18Callee.__ejt_i_enter_operation_5(EntityManager.class, session, item);
            session.remove(item);
            PM18Callee.__ejt_i_exit_operation_5(EntityManager.class);
            session.getTransaction().rollback();
            assertEquals(sorted("Query: " + query, "Insert: " + ITEM, "Remove: " + ITEM), sorted(collector));
        }
    }
}
