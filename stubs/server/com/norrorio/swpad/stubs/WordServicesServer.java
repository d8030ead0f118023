/*
 * Stand-in for the two word services behind Get Ideas, on 127.0.0.1:
 * - the rhymes service RhymesTaskFragment asks (RhymeBrain's getRhymes: a JSON array of
 *   {"word", "syllables"}), and
 * - the dictionary service DictionaryWorkerFragment asks (Wordnik's word.xml API: /definitions
 *   and /relatedWords), in the XML DictionaryRespHandler and ThesaurusRespHandler parse.
 * Every answer is computed from WordNet 3.1 (extjwnl): definitions with their parts of speech,
 * synonyms (the other words of the word's senses) and antonyms; rhymes of a word WordNet holds are
 * its one-word lemmas whose spelling ends in the same last vowel group and following letters (a
 * final silent "e" aside), those with most senses first, syllables counted by vowel groups. A word
 * with no result gets what the services answer then: [] or an empty list. The API key is not
 * checked.
 */
package com.norrorio.swpad.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sf.extjwnl.data.IndexWord;
import net.sf.extjwnl.data.POS;
import net.sf.extjwnl.data.Pointer;
import net.sf.extjwnl.data.PointerType;
import net.sf.extjwnl.data.Synset;
import net.sf.extjwnl.data.Word;
import net.sf.extjwnl.dictionary.Dictionary;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WordServicesServer {
    private final HttpServer server;
    private final Dictionary dictionary;
    /** Senses of each one-word lemma, the rhyme candidates; filled on the first rhymes request */
    private final Map<String, Integer> lemmas = new HashMap<>();

    private WordServicesServer() throws Exception {
        dictionary = Dictionary.getDefaultResourceInstance();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cgi-bin/rhymebrain", this::rhymes);
        server.createContext("/v4/word.xml/", this::word);
        server.start();
    }

    public static WordServicesServer start() throws Exception {
        return new WordServicesServer();
    }

    /** For GlobalConfig.RHYMES_SERVER_ADDRESS */
    public String rhymesAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/cgi-bin/rhymebrain";
    }

    /** For GlobalConfig.DICTIONARY_SERVER_ADDRESS */
    public String dictionaryAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v4";
    }

    public void stop() {
        server.stop(0);
    }

    /** GET ?function=getRhymes&word=W&maxResults=N */
    private void rhymes(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        String word = query.getOrDefault("word", "").toLowerCase();
        if (!"getRhymes".equals(query.get("function"))) {
            send(exchange, 404, "text/plain", "");
            return;
        }
        String ending = null;
        try {
            if (lemmas.isEmpty()) {
                for (POS pos : POS.getAllPOS()) {
                    for (Iterator<IndexWord> it = dictionary.getIndexWordIterator(pos); it.hasNext(); ) {
                        IndexWord indexWord = it.next();
                        if (indexWord.getLemma().matches("[a-z]+"))
                            lemmas.merge(indexWord.getLemma(), indexWord.getSynsetOffsets().length, Integer::sum);
                    }
                }
            }
            // A word WordNet doesn't hold in any form has no rhymes
            if (!word.isEmpty() && dictionary.lookupAllIndexWords(word).size() > 0)
                ending = ending(word);
        } catch (Exception e) {
            throw new IOException(e);
        }
        List<String> rhymes = new ArrayList<>();
        for (String lemma : lemmas.keySet()) {
            if (ending != null && !lemma.equals(word) && ending.equals(ending(lemma)))
                rhymes.add(lemma);
        }
        rhymes.sort((a, b) -> lemmas.get(a).equals(lemmas.get(b)) ? a.compareTo(b) : lemmas.get(b) - lemmas.get(a));
        int max = Integer.parseInt(query.getOrDefault("maxResults", "" + rhymes.size()));
        StringBuilder json = new StringBuilder("[");
        for (String rhyme : rhymes.subList(0, Math.min(max, rhymes.size()))) {
            json.append(json.length() > 1 ? "," : "").append("{\"word\":\"").append(rhyme)
                    .append("\",\"syllables\":\"").append(vowelGroups(rhyme).size()).append("\"}");
        }
        send(exchange, 200, "application/json", json.append("]").toString());
    }

    /** Start of each vowel group ("y" after the first letter counts), leaving out a final silent "e" */
    private static List<Integer> vowelGroups(String word) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i < word.length(); i++) {
            if (isVowel(word, i) && (i == 0 || !isVowel(word, i - 1)))
                starts.add(i);
        }
        int last = word.length() - 1;
        if (starts.size() > 1 && starts.get(starts.size() - 1) == last && word.charAt(last) == 'e')
            starts.remove(starts.size() - 1);
        return starts;
    }

    private static boolean isVowel(String word, int i) {
        return "aeiou".indexOf(word.charAt(i)) >= 0 || (i > 0 && word.charAt(i) == 'y');
    }

    /** The last vowel group and all after it (love: ove, day: ay), null without a vowel */
    private static String ending(String word) {
        List<Integer> starts = vowelGroups(word);
        return starts.isEmpty() ? null : word.substring(starts.get(starts.size() - 1));
    }

    /** GET /v4/word.xml/{word}/definitions or /relatedWords?relationshipTypes=..&limitPerRelationshipType=.. */
    private void word(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring("/v4/word.xml/".length()).split("/");
        Map<String, String> query = query(exchange);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        try {
            // The word as asked (the request doesn't ask for its canonical form), in each part of speech
            List<IndexWord> indexWords = new ArrayList<>();
            for (POS pos : POS.getAllPOS()) {
                if (dictionary.getIndexWord(pos, path[0]) != null)
                    indexWords.add(dictionary.getIndexWord(pos, path[0]));
            }
            if (path.length == 2 && path[1].equals("definitions")) {
                xml.append("<definitions>");
                for (IndexWord indexWord : indexWords) {
                    for (Synset sense : indexWord.getSenses()) {
                        // WordNet's gloss: the definition, then its examples in quotes after "; "
                        String gloss = sense.getGloss();
                        String[] parts = gloss.split("; \"");
                        xml.append("<definition><text>").append(escape(parts[0])).append("</text><partOfSpeech>")
                                .append(indexWord.getPOS().getLabel()).append("</partOfSpeech>")
                                .append("<attributionText>from WordNet 3.1, Princeton University</attributionText><exampleUses>");
                        for (int i = 1; i < parts.length; i++)
                            xml.append("<exampleUse><text>").append(escape(parts[i].replaceAll("\"[^\"]*$", ""))).append("</text></exampleUse>");
                        xml.append("</exampleUses><word>").append(escape(indexWord.getLemma())).append("</word></definition>");
                    }
                }
                xml.append("</definitions>");
            } else if (path.length == 2 && path[1].equals("relatedWords")) {
                int limit = Integer.parseInt(query.getOrDefault("limitPerRelationshipType", "10"));
                xml.append("<relatedWords>");
                for (String type : query.getOrDefault("relationshipTypes", "synonym,antonym").split(",")) {
                    Set<String> related = new LinkedHashSet<>();
                    for (IndexWord indexWord : indexWords) {
                        for (Synset sense : indexWord.getSenses()) {
                            for (Word word : sense.getWords()) {
                                if (type.equals("synonym") && !word.getLemma().equalsIgnoreCase(indexWord.getLemma()))
                                    related.add(word.getLemma());
                                if (type.equals("antonym") && word.getLemma().equalsIgnoreCase(indexWord.getLemma())) {
                                    for (Pointer pointer : word.getPointers(PointerType.ANTONYM))
                                        related.add(((Word) pointer.getTarget()).getLemma());
                                }
                            }
                        }
                    }
                    if (related.isEmpty())
                        continue;
                    xml.append("<related relationshipType=\"").append(type).append("\"><words>");
                    for (String lemma : new ArrayList<>(related).subList(0, Math.min(limit, related.size())))
                        xml.append("<word>").append(escape(lemma)).append("</word>");
                    xml.append("</words></related>");
                }
                xml.append("</relatedWords>");
            } else {
                send(exchange, 404, "text/plain", "");
                return;
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        send(exchange, 200, "text/xml; charset=UTF-8", xml.toString());
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
