package com.tellenia.dv.gui.admin.studio.ui.sqleditor.wizard;

import com.tellenia.dv.gui.admin.backend.BackEndException;
import com.tellenia.dv.gui.admin.backend.IBackEnd;
import com.tellenia.dv.gui.admin.backend.Queries.GenericPageableResult;
import com.tellenia.dv.gui.admin.backend.Schemas.RemoteFile;
import com.tellenia.dv.gui.admin.backend.Schemas.Schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.w3c.dom.Document;

/**
 * Performs actions like executing queries, retrieving file lists and schemas.
 * Limits the request rate: if there are already {@code #rateLimit} requests
 * running or finished within the last second, sending further requests is
 * blocked till the rate drops again.
 */
public class RequestManager {

    /** Parameter which defines how often manager should reevaluate rate limit. */
    private static final int CHECK_INTERVAL = 10;

    /** Entry to the information about data source. */
    private IBackEnd backEnd;

    /** List of sent sql requests. */
    private RequestHistory history = new RequestHistory();

    /** How many requests can be done within one second. */
    private int rateLimit = 1;

    /**
     * Holds information about one request - start time and end time (may not be
     * set if request is still running). Information is used to determine how
     * many requests were executed during specified amount of time.
     * 
     */
    class RequestRecord {

        /** Start time. */
        long start = System.currentTimeMillis();

        /** End time (may not be set). */
        long end = 0;

        /**
         * Marks record as finished.
         */
        public void setFinished() {
            // A record with end 0 counts as running, so a request ending at epoch 0 would never be
            // purged.
            end = System.currentTimeMillis();
        }

        public boolean isRunning() {
            if (end == 0) {
                return true;
            }
            return false;
        }
    }

    /**
     * List of requests that have been done recently. Over time old entries
     * should be purged as they no longer have influence on requests.
     * 
     */
    class RequestHistory {

        /** Second in milliseconds. */
        private static final long SECOND = 1000;

        /**
         * List of log records.
         */
        private List<RequestRecord> log = new ArrayList<RequestRecord>();

        public synchronized RequestRecord addRecord() {
            RequestRecord record = new RequestRecord();

            // clean up log
            cleanUp();

            // add new record
            log.add(record);
            return record;
        }

        /**
         * Returns amount of requests that are still running or ended within the
         * last {@code SECOND} milliseconds.
         * 
         * @return
         */
        public synchronized int getRequestPerLastSecondCount() {
            // With an empty log there is nothing to purge and the count is 0.
            if (!log.isEmpty()) {
                cleanUp();
            }
            return log.size();
        }

        /**
         * Remove items that are not currently running and ended longer than
         * 1sec ago.
         */
        private synchronized void cleanUp() {
            long minEndTime = System.currentTimeMillis() - SECOND;
            Iterator<RequestRecord> iterator = log.iterator();
            while (iterator.hasNext()) {
                RequestRecord r = iterator.next();
                // Running requests are always kept, so with rateLimit 1 a long request blocks
                // every other request until it ends and one more second passes.
                if (!r.isRunning() && r.end < minEndTime) {
                    iterator.remove();
                }
            }
        }
    }

    public RequestManager(IBackEnd backEnd) {
        this.backEnd = backEnd;
    }

    public void setRateLimit(int rateLimit) {
        // Values below 1 are raised to 1; 0 would make block() loop forever since the count can
        // never drop below 0.
        this.rateLimit = rateLimit < 1 ? 1 : rateLimit;
    }

    public GenericPageableResult executeQuery(final String query, AtomicBoolean stop) throws BackEndException {
        Callable<GenericPageableResult> action = new Callable<GenericPageableResult>() {

            @Override
            public GenericPageableResult call() throws Exception {
                // Result size is fixed at 20 here.
                return backEnd.getQueryService().executeQuery(query, 20);

            }
        };
        return performRequest(action, stop);
    }

    public String executePreviewQuery(final String query, AtomicBoolean stop) throws BackEndException {
        Callable<String> action = new Callable<String>() {

            @Override
            public String call() throws Exception {
                return backEnd.getQueryService().executePreviewQuery(query);
            }
        };
        return performRequest(action, stop);
    }

    public Document executeQueryToXml(final String sql) throws BackEndException {
        Callable<Document> action = new Callable<Document>() {

            @Override
            public Document call() throws Exception {
                return backEnd.getQueryService().getXML(sql);
            }
        };
        // A fresh flag that nobody sets, so this request cannot be stopped.
        return performRequest(action, new AtomicBoolean(false));
    }

    public Document executeQueryToXml(final String previewQuery, final String namespaceDeclaration,
            final String rowXQuery) throws BackEndException {
        Callable<Document> action = new Callable<Document>() {

            @Override
            public Document call() throws Exception {
                return backEnd.getQueryService().getXML(previewQuery, namespaceDeclaration, rowXQuery);
            }
        };
        return performRequest(action, new AtomicBoolean(false));
    }

    public List<RemoteFile> getFileList(Schema schema) throws BackEndException {
        return backEnd.getQueryService().getFileList(schema, null);
    }

    public List<RemoteFile> getFileList(Schema schema, RemoteFile parent) throws BackEndException {
        return backEnd.getQueryService().getFileList(schema, parent);
    }

    /**
     * Returns the schemas created from the given connection template.
     */
    public List<Schema> getSchemasByTemplate(String connectionTemplateName) throws BackEndException {
        return backEnd.getSchemaService().getSchemasByTemplate(connectionTemplateName);
    }

    public List<List<String>> getRows(final String query, final int numberOfColumns) throws BackEndException {
        Callable<List<List<String>>> action = new Callable<List<List<String>>>() {

            @Override
            public List<List<String>> call() throws Exception {
                return backEnd.getQueryService().getRows(query, numberOfColumns);
            }
        };
        return performRequest(action, new AtomicBoolean(false));
    }

    /**
     * Returns the schemas using the given translator.
     */
    public List<Schema> getSchemasByTranslator(String translatorName) throws BackEndException {
        return backEnd.getSchemaService().getSchemasByTranslator(translatorName);
    }

    /**
     * Allows to send request to server and handles adding record to request
     * history. If history is already full the thread is blocked till amount of
     * requests within the last second drops below {@code #rateLimit}.
     * <p>
     * Exceptions thrown by task (excluding instances of
     * {@link BackEndException}) are wrapped into {@link BackEndException}.
     * 
     * @param action
     * @param stopped
     * 
     * @return result of {@code action}
     * @throws BackEndException
     *             if task throws any exception
     */
    private synchronized <T> T performRequest(Callable<T> action, AtomicBoolean stopped) throws BackEndException {

        // block till connection is fast enough!
        block();

        // Already inside the synchronized method; the lock is reentrant, so this block adds no
        // further exclusion.
        synchronized (this) { // prevent simultaneously reaching for connection

            // Checked again just before recording; because performRequest holds the manager lock
            // while calling the backend, requests run one at a time per manager.
            block();
            // The record is added before the call and finished in finally, so failed requests also
            // count toward the rate.
            RequestRecord record = history.addRecord();
            try {
                return action.call();
            } catch (BackEndException e) {
                throw e;
            } catch (Exception e) {
                // Non-BackEndException failures, including runtime ones, are wrapped so callers
                // handle a single checked type.
                throw BackEndException.wrap(e);
            } finally {
                record.setFinished();
            }
        }
    }

    /**
     * Blocks current thread till number of recorded (in {@link #history})
     * requests that are running or ended within the last second is less than
     * {@code #rateLimit}.
     */
    private void block() {
        boolean canExecute = false;
        while (!canExecute) {
            // Example: rateLimit 2 with one running request and one ended 400 ms ago gives count
            // 2, so waiting continues until the ended one is over a second old.
            canExecute = history.getRequestPerLastSecondCount() < rateLimit;
            try {
                // Sleeps even after the check passes, so every request waits at least
                // CHECK_INTERVAL ms. Interrupts are swallowed and the wait continues.
                Thread.sleep(CHECK_INTERVAL);
            } catch (InterruptedException e) {
            }
        }
    }

    public IBackEnd getBackEnd() {
        return backEnd;
    }

}
