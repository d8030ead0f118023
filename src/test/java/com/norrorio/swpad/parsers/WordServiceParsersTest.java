/*
 * Runs the app's SAX handlers, DictionaryRespHandler and ThesaurusRespHandler, on XML served by a
 * WordServicesServer stub that starts once for the class and stops after all tests. parse fetches
 * the answer from the stub over URL and feeds the stream to a namespace-aware SAX parser with the
 * given handler.
 */
package com.norrorio.swpad.parsers;

import com.norrorio.swpad.models.TwoStringModel;
import com.norrorio.swpad.stubs.WordServicesServer;

import java.net.URL;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.xml.sax.helpers.DefaultHandler;

import static org.junit.Assert.assertEquals;

/** The dictionary parsers on the answers DictionaryWorkerFragment receives. */
public class WordServiceParsersTest {
    private static WordServicesServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = WordServicesServer.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    private static void parse(String request, DefaultHandler handler) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        // The key parameter is appended last, so each request must end with "?" or "&" for the
        // query string to stay well formed.
        factory.newSAXParser().parse(new URL(server.dictionaryAddress() + "/word.xml/" + request + "api_key=KEY").openStream(), handler);
    }

    @Test
    public void definitionKeepsItsWholeTextAndPartOfSpeech() throws Exception {
        DictionaryRespHandler handler = new DictionaryRespHandler();
        parse("ampersand/definitions?", handler);

        TwoStringModel definition = handler.getData().get(0);
        assertEquals("a punctuation mark (&) used to represent conjunction (and)", definition.getText1());
        assertEquals("noun", definition.getText2());
    }

    @Test
    public void thesaurusListsSynonymsThenAntonymMarkerThenAntonyms() throws Exception {
        ThesaurusRespHandler handler = new ThesaurusRespHandler();
        parse("happy/relatedWords?relationshipTypes=synonym,antonym&", handler);

        // Synonyms come first, then the literal word "antonym" as a marker, then the antonyms.
        assertEquals(Arrays.asList("felicitous", "glad", "well-chosen", "antonym", "unhappy"), handler.getData());
    }
}
