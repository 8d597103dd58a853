package com.tellenia.dv.jdbc.server;

import java.io.StringReader;
import java.io.StringWriter;
import java.sql.SQLException;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.s9api.Processor;
import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XQueryCompiler;
import net.sf.saxon.s9api.XQueryEvaluator;
import net.sf.saxon.s9api.XdmValue;

/**
 * Stand-in for the server's XMLQUERY([XMLNAMESPACES(...),] query PASSING xml): the query is evaluated by
 * Saxon with the row's XML document as its context item (STANDIN.xmlQuery); the namespaces become the
 * query's prolog.
 */
public final class XmlQuery {

    private static final class Holder {
        static final Processor PROCESSOR = new Processor(false);
    }

    private XmlQuery() {
    }

    /**
     * "XMLQUERY(" at i and open: becomes "STANDIN.xmlQuery(prolog, query, xml)"; the tokens of the query and
     * of the passed value stay in place, so that their parameters are bound.
     */
    static void rewrite(List<String> t, int i, int open) {
        int close = Sql.close(t, open);
        int k = Sql.next(t, open);
        StringBuilder prolog = new StringBuilder();
        if (Sql.is(t, k, "XMLNAMESPACES") && Sql.is(t, Sql.next(t, k), "(")) {
            int ns = Sql.next(t, k);
            for (int[] part : Sql.split(t, ns, Sql.close(t, ns))) {
                int a = Sql.next(t, part[0] - 1);
                if (Sql.is(t, a, "DEFAULT")) {
                    prolog.append("declare default element namespace ").append(t.get(Sql.next(t, a)).replace('\'', '"')).append(";\n");
                } else {
                    int prefix = Sql.next(t, Sql.is(t, Sql.next(t, a), "AS") ? Sql.next(t, a) : a);
                    prolog.append("declare namespace ").append(Sql.name(t.get(prefix))).append(" = ")
                            .append(t.get(a).replace('\'', '"')).append(";\n");
                }
            }
            k = Sql.next(t, Sql.next(t, Sql.close(t, ns)));
        }
        int passing = k;
        while (passing < close && !Sql.is(t, passing, "PASSING")) passing++;
        Session.blank(t, open + 1, k - 1);
        t.set(i, "STANDIN.xmlQuery");
        t.set(open, "(" + Procedures.lit(prolog.toString()) + ", ");
        if (passing < close) t.set(passing, ",");
    }

    /** The query's result for the document xml, serialized; null for no document or an empty result. */
    public static String xmlQuery(String prolog, String query, String xml) throws SQLException {
        if (xml == null || query == null) return null;
        Processor processor = Holder.PROCESSOR;
        try {
            XQueryCompiler compiler = processor.newXQueryCompiler();
            compiler.setErrorReporter(error -> { });
            XQueryEvaluator evaluator = compiler.compile(prolog + query).load();
            evaluator.setContextItem(processor.newDocumentBuilder().build(new StreamSource(new StringReader(xml))));
            XdmValue result = evaluator.evaluate();
            if (result.size() == 0) return null;
            StringWriter out = new StringWriter();
            Serializer serializer = processor.newSerializer(out);
            serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
            serializer.serializeXdmValue(result);
            return out.toString();
        } catch (SaxonApiException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }
}
