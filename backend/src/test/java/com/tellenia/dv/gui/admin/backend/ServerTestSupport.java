package com.tellenia.dv.gui.admin.backend;

import com.tellenia.dv.gui.admin.backend.Schemas.DatasourceTemplate;
import com.tellenia.dv.gui.admin.backend.Schemas.SchemaPropertiesParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.databinding.observable.Realm;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.osgi.service.event.EventHandler;

/**
 * Joins a BackEnd to the server stand-in as the studio does: an event broker set, then connect
 * with the stand-in's first administrator (its server.properties). Each test class gets a database
 * of its own. The model lists need a data-binding realm, which the studio's UI thread has.
 */
public abstract class ServerTestSupport {

    protected static final String HOST = "localhost";
    /**
     * The server every class joins; DvSyncTest joins a second one on 31001.
     */
    protected static final int PORT = 31000;
    protected static final String ADMIN = "admin";
    protected static final String ADMIN_PASSWORD = "admin";

    /**
     * Topic and data of every event the back end posted or sent, in order.
     */
    protected static final List<Object[]> events = new ArrayList<Object[]>();
    /**
     * Shared by all tests of a class; connect sets it and disconnect closes it.
     */
    protected static BackEnd backEnd;

    /**
     * A realm that is current on every thread, so the model lists can change from the test thread.
     */
    private static class TestRealm extends Realm {
        static void install() {
            // Installed once; later classes reuse the default realm.
            if (getDefault() == null) {
                setDefault(new TestRealm());
            }
        }

        @Override
        public boolean isCurrent() {
            return true;
        }
    }

    /**
     * Records sends and posts alike; every subscribe returns false, so no handler ever runs.
     */
    protected static final IEventBroker EVENT_BROKER = new IEventBroker() {
        @Override
        public boolean send(String topic, Object data) {
            events.add(new Object[] { topic, data });
            return true;
        }

        @Override
        public boolean post(String topic, Object data) {
            // A post is recorded at once, just like a send.
            return send(topic, data);
        }

        @Override
        public boolean subscribe(String topic, EventHandler handler) {
            return false;
        }

        @Override
        public boolean subscribe(String topic, String filter, EventHandler handler, boolean headless) {
            return false;
        }

        @Override
        public boolean unsubscribe(EventHandler handler) {
            return false;
        }
    };

    /**
     * One database per test class, for example test_QueryServiceTest.
     */
    protected static String database(Class<?> testClass) {
        return "test_" + testClass.getSimpleName();
    }

    /**
     * Adds a PostgreSQL data source as the studio's data source form does.
     */
    protected static void addPostgres(String name) throws Exception {
        DatasourceTemplate template = new DatasourceTemplate();
        template.setJndiName(name);
        template.setJbossCliTemplateName("postgresql");
        template.setConnectionOrResourceAdapterProperties("host=localhost,port=5432,db=sales,user-name=u,password=secret");
        template.setTranslatorName("postgresql");
        template.setModelProperties("importer.useFullSchemaName=false");
        template.setTranslatorProperties("");
        backEnd.getDatasourceService().addDatasource(template, null, Collections.singleton("password"), new SchemaPropertiesParser());
    }

    @BeforeAll
    static void connect(org.junit.jupiter.api.TestInfo info) throws BackEndException {
        TestRealm.install();
        // events is static and shared by all classes, so it is emptied before each class connects.
        events.clear();
        backEnd = new BackEnd();
        backEnd.setEventBroker(EVENT_BROKER);
        // The database name comes from the class under test, so classes don't share server state.
        backEnd.connect(HOST, PORT, false, ADMIN, ADMIN_PASSWORD, database(info.getTestClass().get()), "test server", null);
    }

    @AfterAll
    static void disconnect() {
        backEnd.disconnect();
    }
}
