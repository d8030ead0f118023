/*
 * Stand-in for the app's sync server (SP Sync), on 127.0.0.1. It keeps accounts, their devices,
 * songs, folders and takes in memory and answers every request of SPSync, SPSyncService and
 * SPSyncSongManupulationService (POST <base>/<action>.json, JSON in and out; the take upload is
 * multipart) with the fields and codes their callers read. Downloads are answered from what was
 * uploaded: the song XML is built from the song data the app sent. Cloud space is 50 MB (free
 * account), counted from the stored song data and takes. Purchase receipts are always refused.
 */
package com.norrorio.swpad.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncServer {
    private static final long TOTAL_SPACE_KB = 51200;
    private static final int DEVICE_LIMIT = 5;
    /** Song details sent and answered beside the song data */
    private static final String[] SONG_FIELDS = {"authorNames", "key", "publisher", "tempo", "dateStarted",
            "dateCompleted", "notes", "bpm", "style"};

    private final HttpServer server;
    private final List<Account> accounts = new ArrayList<>();
    /** Songs and folders as JSON objects (userId, songId/folderId and the fields sent), by id */
    private final Map<Long, JsonObject> songs = new LinkedHashMap<>();
    private final Map<Long, JsonObject> folders = new LinkedHashMap<>();
    private final Map<Long, Take> takes = new LinkedHashMap<>();
    private long nextId = 1;

    private static class Account {
        long id;
        String email, userName, password;
        Set<String> devices = new HashSet<>();
    }

    private static class Take {
        long id, songId;
        String name;
        byte[] data;
    }

    private SyncServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/swp_users/", this::serve);
        server.start();
    }

    public static SyncServer start() {
        try {
            return new SyncServer();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** For GlobalConfig.SYNC_SERVER_ADDRESS */
    public String baseAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/swp_users/";
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        byte[] body = readAll(exchange.getRequestBody());
        try {
            if (path.contains("/recording/")) {
                Take take = takes.get(Long.parseLong(name));
                send(exchange, take != null ? 200 : 404, "application/octet-stream", take != null ? take.data : new byte[0]);
                return;
            }
            String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            Map<String, byte[]> files = new LinkedHashMap<>();
            JsonObject request = contentType.startsWith("multipart/form-data")
                    ? multipart(body, contentType, files)
                    : body.length > 0 ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
            JsonObject answer = name.endsWith(".json") ? handle(name.substring(0, name.length() - 5), request, files) : null;
            if (answer == null) {
                send(exchange, 404, "text/plain", ("No action " + name).getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private synchronized JsonObject handle(String action, JsonObject request, Map<String, byte[]> files) {
        switch (action) {
            case "fetchUUID":
                return answer("100").add("uuid", UUID.randomUUID().toString()).json;
            case "signUp":
                return signUp(request);
            case "signIn":
                return signIn(request);
            case "forgotPassword":
                return answer(accountByName(str(request, "email")) != null ? "100" : "101").json;
            case "verifyPurchaseReceipt":
                return answer("500").add("status", "Receipt not verified").json;
        }
        Account account = accountById(str(request, "userId"));
        if (account == null || !account.password.equals(str(request, "password"))) {
            return answer("400").add("status", "Incorrect email or password").json;
        }
        String userId = String.valueOf(account.id);
        JsonObject song = songs.get(id(request, "songId"));
        if (song != null && !str(song, "userId").equals(userId)) {
            song = null;
        }
        switch (action) {
            case "deRegisterDevices":
                if (Boolean.parseBoolean(str(request, "allDevices"))) {
                    account.devices.clear();
                    return answer("100").json;
                }
                return answer(account.devices.remove(str(request, "deviceId")) ? "100" : "102").json;
            case "checkCloudStorage":
            case "availableSpace":
                if (!account.devices.contains(str(request, "deviceId"))) {
                    return answer("406").json;
                }
                long used = usedSpaceKb(userId);
                String size = str(request, "size");
                boolean fits = size == null || used + Double.parseDouble(size) <= TOTAL_SPACE_KB;
                return answer(fits ? "100" : "101").add("spaceUsed", String.valueOf(used))
                        .add("totalSpace", String.valueOf(TOTAL_SPACE_KB)).add("accountType", "Free").json;
            case "fetchAllSongs": {
                JsonArray songList = new JsonArray();
                for (JsonObject each : songsOf(userId)) {
                    JsonArray entry = new JsonArray();
                    entry.add(str(each, "songName"));
                    entry.add(str(each, "songId"));
                    songList.add(entry);
                }
                JsonObject answer = answer("100").json;
                answer.add("songList", songList);
                return answer;
            }
            case "uploadSong":
                song = new JsonObject();
                song.addProperty("songId", String.valueOf(nextId));
                song.addProperty("userId", userId);
                songs.put(nextId++, song);
                // fall through: the new song takes the fields sent
            case "updateSong":
                if (song == null) {
                    return answer("102").json;
                }
                copy(request, song, "songName", "songData");
                copy(request, song, SONG_FIELDS);
                return answer("100").add("songId", str(song, "songId")).json;
            case "renameSong":
                if (song == null) {
                    return answer("101").json;
                }
                song.addProperty("songName", str(request, "newName"));
                copy(request, song, SONG_FIELDS);
                return answer("100").json;
            case "deleteSong": {
                if (song == null) {
                    return answer("101").json;
                }
                long songId = id(song, "songId");
                songs.remove(songId);
                takes.values().removeIf(take -> take.songId == songId);
                return answer("100").json;
            }
            case "xmlGenerate": {
                if (song == null) {
                    return answer("102").json;
                }
                boolean renamed = !str(song, "songName").equals(str(request, "songName"));
                JsonObject answer = songAnswer(song, answer(renamed ? "103" : "105").json);
                answer.addProperty("Data", songXml(str(song, "songData")));
                return answer;
            }
            case "checkSongForIds": {
                Set<String> known = new HashSet<>();
                for (JsonElement id : JsonParser.parseString(str(request, "songIds")).getAsJsonObject().getAsJsonArray("ids")) {
                    known.add(id.getAsString());
                }
                JsonObject newSongs = new JsonObject();
                for (JsonObject each : songsOf(userId)) {
                    if (!known.contains(str(each, "songId"))) {
                        JsonObject entry = songAnswer(each, new JsonObject());
                        entry.addProperty("xml", songXml(str(each, "songData")));
                        newSongs.add(str(each, "songId"), entry);
                    }
                }
                JsonObject answer = answer("100").json;
                answer.add("songs", newSongs);
                return answer;
            }
            case "uploadRecording": {
                if (song == null || !files.containsKey("record")) {
                    return answer("102").json;
                }
                Take take = new Take();
                take.id = nextId++;
                take.songId = id(song, "songId");
                take.name = str(request, "recordingName");
                take.data = files.get("record");
                takes.put(take.id, take);
                return answer("100").add("recordingId", String.valueOf(take.id)).json;
            }
            case "fetchRecordings": {
                if (song == null) {
                    return answer("102").json;
                }
                JsonArray recordings = new JsonArray();
                for (Take take : takes.values()) {
                    if (take.songId == id(song, "songId")) {
                        recordings.add(new Answer(new JsonObject()).add("id", String.valueOf(take.id)).add("name", take.name)
                                .add("url", baseAddress() + "recording/" + take.id).json);
                    }
                }
                JsonObject answer = answer("100").json;
                answer.add("recordings", recordings);
                return answer;
            }
            case "renameRecording":
            case "deleteRecording": {
                Take take = takes.get(id(request, "recordingId"));
                if (take == null || !songs.containsKey(take.songId) || !str(songs.get(take.songId), "userId").equals(userId)) {
                    return answer("101").json;
                }
                if (action.equals("renameRecording")) {
                    take.name = str(request, "newName");
                } else {
                    takes.remove(take.id);
                }
                return answer("100").json;
            }
            case "uploadFolder": {
                for (JsonObject each : folders.values()) {
                    if (str(each, "userId").equals(userId) && str(each, "folderName").equals(str(request, "folderName"))) {
                        return answer("104").add("folderId", str(each, "folderId")).json;
                    }
                }
                JsonObject newFolder = new JsonObject();
                newFolder.addProperty("folderId", String.valueOf(nextId));
                newFolder.addProperty("userId", userId);
                copy(request, newFolder, "folderName", "index", "lastEdit", "songData");
                folders.put(nextId++, newFolder);
                return answer("100").add("folderId", str(newFolder, "folderId")).json;
            }
            case "updateFolder":
            case "deleteFolder": {
                JsonObject folder = folders.get(id(request, "folderId"));
                if (folder == null || !str(folder, "userId").equals(userId)) {
                    return answer(action.equals("updateFolder") ? "102" : "101").json;
                }
                if (action.equals("updateFolder")) {
                    copy(request, folder, "folderName", "index", "lastEdit", "songData");
                } else {
                    folders.remove(id(folder, "folderId"));
                }
                return answer("100").json;
            }
            case "fetchFolders": {
                JsonObject userFolders = new JsonObject();
                for (JsonObject each : folders.values()) {
                    if (str(each, "userId").equals(userId)) {
                        userFolders.add(str(each, "folderId"), each);
                    }
                }
                JsonObject answer = answer("100").json;
                answer.add("folders", userFolders);
                return answer;
            }
        }
        return null;
    }

    private JsonObject signUp(JsonObject request) {
        if (accountByName(str(request, "email")) != null) {
            return answer("402").json;
        }
        if (accountByName(str(request, "userName")) != null) {
            return answer("401").json;
        }
        Account account = new Account();
        account.id = accounts.size() + 1;
        account.email = str(request, "email");
        account.userName = str(request, "userName");
        account.password = str(request, "password");
        accounts.add(account);
        return answer("100").add("status", "Your account " + account.userName + " has been created. Please Sign In.").json;
    }

    private JsonObject signIn(JsonObject request) {
        Account account = accountByName(str(request, "userName"));
        if (account == null || !account.password.equals(str(request, "password"))) {
            return answer("101").json;
        }
        String deviceId = str(request, "deviceId");
        if (!account.devices.contains(deviceId) && account.devices.size() >= DEVICE_LIMIT) {
            return answer("403").json;
        }
        account.devices.add(deviceId);
        JsonObject answer = answer("100").add("email", account.email).add("userName", account.userName).json;
        answer.addProperty("userId", account.id);
        return answer;
    }

    /** An account by user name or email (both unique, case ignored) */
    private Account accountByName(String name) {
        for (Account account : accounts) {
            if (account.userName.equalsIgnoreCase(name) || account.email.equalsIgnoreCase(name)) {
                return account;
            }
        }
        return null;
    }

    private Account accountById(String userId) {
        for (Account account : accounts) {
            if (String.valueOf(account.id).equals(userId)) {
                return account;
            }
        }
        return null;
    }

    private List<JsonObject> songsOf(String userId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject song : songs.values()) {
            if (str(song, "userId").equals(userId)) {
                list.add(song);
            }
        }
        return list;
    }

    /** Stored song data and takes of the user, in whole KB rounded up */
    private long usedSpaceKb(String userId) {
        long bytes = 0;
        for (JsonObject song : songsOf(userId)) {
            bytes += String.valueOf(str(song, "songData")).getBytes(StandardCharsets.UTF_8).length;
            for (Take take : takes.values()) {
                if (take.songId == id(song, "songId")) {
                    bytes += take.data.length;
                }
            }
        }
        return (bytes + 1023) / 1024;
    }

    /** The song's name, id and every detail field (blank when never sent), as the download parsers read them */
    private static JsonObject songAnswer(JsonObject song, JsonObject answer) {
        answer.addProperty("songName", str(song, "songName"));
        answer.addProperty("songId", str(song, "songId"));
        for (String field : SONG_FIELDS) {
            String value = str(song, field);
            answer.addProperty(field, value != null ? value : "");
        }
        return answer;
    }

    /**
     * The song XML SPSyncService parses, from the song data it uploaded:
     * {"song":{"words":[{"word"}],"phrases":[{"phrase"}],"font":[{"name","size"}],
     * "rhymes":[{"keyword","rhyme_words":[..]}],"blocks":[{"blockname","text"}],..}}
     */
    private static String songXml(String songData) {
        StringBuilder xml = new StringBuilder("<song>");
        JsonElement data = songData == null || songData.isEmpty() ? null : JsonParser.parseString(songData);
        JsonObject song = data != null && data.isJsonObject() && data.getAsJsonObject().has("song")
                ? data.getAsJsonObject().getAsJsonObject("song") : new JsonObject();
        group(xml, song, "words", null);
        group(xml, song, "phrases", null);
        group(xml, song, "font", null);
        group(xml, song, "rhymes", "rhyme");
        group(xml, song, "blocks", "block");
        return xml.append("</song>").toString();
    }

    /** &lt;key&gt; holding, for each item of the array, its fields (in &lt;itemTag&gt; when given); a list value is joined by spaces */
    private static void group(StringBuilder xml, JsonObject song, String key, String itemTag) {
        xml.append('<').append(key).append('>');
        if (song.has(key) && song.get(key).isJsonArray()) {
            for (JsonElement item : song.getAsJsonArray(key)) {
                if (itemTag != null) {
                    xml.append('<').append(itemTag).append('>');
                }
                for (Map.Entry<String, JsonElement> field : item.getAsJsonObject().entrySet()) {
                    StringBuilder value = new StringBuilder();
                    if (field.getValue().isJsonArray()) {
                        for (JsonElement word : field.getValue().getAsJsonArray()) {
                            value.append(value.length() > 0 ? " " : "").append(word.getAsString());
                        }
                    } else if (!field.getValue().isJsonNull()) {
                        value.append(field.getValue().getAsString());
                    }
                    xml.append('<').append(field.getKey()).append('>').append(escape(value.toString()))
                            .append("</").append(field.getKey()).append('>');
                }
                if (itemTag != null) {
                    xml.append("</").append(itemTag).append('>');
                }
            }
        }
        xml.append("</").append(key).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** Form fields of a multipart body; file parts go to files by name */
    private static JsonObject multipart(byte[] body, String contentType, Map<String, byte[]> files) {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
        // ISO-8859-1 keeps every byte as one char, so file content passes unchanged
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JsonObject fields = new JsonObject();
        Pattern namePattern = Pattern.compile("[; ]name=\"([^\"]*)\"");
        for (String part : text.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            Matcher name = namePattern.matcher(part);
            if (headerEnd < 0 || !name.find() || name.start() > headerEnd) {
                continue;
            }
            byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (part.substring(0, headerEnd).contains("filename=")) {
                files.put(name.group(1), content);
            } else {
                fields.addProperty(name.group(1), new String(content, StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** Copies the named fields the request holds */
    private static void copy(JsonObject from, JsonObject to, String... names) {
        for (String name : names) {
            if (from.has(name) && !from.get(name).isJsonNull()) {
                to.addProperty(name, from.get(name).getAsString());
            }
        }
    }

    private static String str(JsonObject json, String name) {
        JsonElement value = json.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static long id(JsonObject json, String name) {
        String value = str(json, name);
        return value != null && value.matches("\\d+") ? Long.parseLong(value) : -1;
    }

    private static Answer answer(String code) {
        return new Answer(new JsonObject()).add("response", code);
    }

    private static class Answer {
        final JsonObject json;

        Answer(JsonObject json) {
            this.json = json;
        }

        Answer add(String name, String value) {
            json.addProperty(name, value);
            return this;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, data.length > 0 ? data.length : -1);
        exchange.getResponseBody().write(data);
        exchange.close();
    }
}
