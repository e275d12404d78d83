package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import trade.protocol.RecordSet;

/**
 * Stand-in for the message/news server (not the real one, which cannot be had here), answering
 * the record-set requests of MessageNetSender with record sets built from data/news.txt,
 * information.txt and notices.txt:
 * [145,1] the login; [145,81] a stock's news titles {21 date, 22 news code, 23 title}, newest
 * first, from a start position (-1 the newest) and a count (0 the default of ten); [145,82] a
 * news text {24}; [145,114] the information types {32 id, 33 name, 74 count}; [145,115] a type's
 * items {23 title, 24 link, 73 date}, paged from a 1-based start; [145,111] registers the link
 * for notices: the reply [145,112] {25 1}, then the pushed message of notices.txt as [145,111]
 * UTF-8 text; [145,110] the broker's notice file {20 name, 21 type 0}; [145,116] that file's
 * notices as HTML, in rows {22 piece}.
 */
public class MessageServer extends FrameServer {

    static final int DEFAULT_TITLES = 10;
    static final int PIECE = 200;

    MessageServer() {
        on(145, 1, (session, request) -> session.reply(request,
                new Records().row().set(20, request.records().getString(20)).set(1, 0).build()));
        on(145, 81, this::newsTitles);
        on(145, 82, this::newsText);
        on(145, 114, this::informationTypes);
        on(145, 115, this::information);
        on(145, 111, this::register);
        on(145, 110, this::noticeFile);
        on(145, 116, this::noticeText);
    }

    /** Rows from..from+count of a list; past its end, none. */
    static <T> List<T> page(List<T> all, int from, int count) {
        if (from < 0 || from >= all.size()) {
            return new ArrayList<>();
        }
        return all.subList(from, Math.min(all.size(), from + count));
    }

    private void newsTitles(Session session, Request request) throws IOException {
        RecordSet params = request.records();
        String code = params.getString(27).trim();
        List<DataFile.Row> news = new ArrayList<>();
        for (DataFile.Row row : DataFile.read("news.txt")) {
            if (row.text("stock").equals(code)) {
                news.add(row);
            }
        }
        news.sort((a, b) -> b.text("date").compareTo(a.text("date")));
        int count = params.getInt(29) > 0 ? params.getInt(29) : DEFAULT_TITLES;
        Records reply = new Records();
        for (DataFile.Row row : page(news, Math.max(0, params.getInt(28)), count)) {
            reply.row().set(21, row.text("date")).set(22, row.text("id")).set(23, row.text("title"));
        }
        session.reply(request, reply.build());
    }

    private void newsText(Session session, Request request) throws IOException {
        String id = request.records().getString(22).trim();
        for (DataFile.Row row : DataFile.read("news.txt")) {
            if (row.text("id").equals(id)) {
                session.reply(request, new Records().row().set(24, row.text("text")).build());
                return;
            }
        }
        session.error(request, "资讯不存在");
    }

    private void informationTypes(Session session, Request request) throws IOException {
        List<String> types = new ArrayList<>();
        List<DataFile.Row> items = DataFile.read("information.txt");
        for (DataFile.Row row : items) {
            if (!types.contains(row.text("type"))) {
                types.add(row.text("type"));
            }
        }
        Records reply = new Records();
        for (String type : types) {
            int count = 0;
            String name = "";
            for (DataFile.Row row : items) {
                if (row.text("type").equals(type)) {
                    count++;
                    name = row.text("typename");
                }
            }
            reply.row().set(32, Integer.parseInt(type)).set(33, name).set(74, count);
        }
        session.reply(request, reply.build());
    }

    private void information(Session session, Request request) throws IOException {
        RecordSet params = request.records();
        List<DataFile.Row> items = new ArrayList<>();
        for (DataFile.Row row : DataFile.read("information.txt")) {
            if (row.integer("type") == params.getInt(32)) {
                items.add(row);
            }
        }
        Records reply = new Records();
        for (DataFile.Row row : page(items, params.getInt(75) - 1, params.getInt(76))) {
            reply.row().set(23, row.text("title")).set(24, row.text("link")).set(73, row.text("date"));
        }
        session.reply(request, reply.build());
    }

    /** The pushed message: the newest notice's title. */
    static String message() {
        List<DataFile.Row> notices = DataFile.read("notices.txt");
        return notices.isEmpty() ? "" : notices.get(notices.size() - 1).text("title");
    }

    private void register(Session session, Request request) throws IOException {
        session.sendRecords(145, 112, request.pageId(), new Records().row().set(25, 1).build());
        session.send(145, 111, request.pageId(), message().getBytes(StandardCharsets.UTF_8), 0);
    }

    private void noticeFile(Session session, Request request) throws IOException {
        String qsdm = String.valueOf(request.records().getInt(72));
        for (DataFile.Row row : DataFile.read("notices.txt")) {
            if (row.text("qsdm").equals(qsdm)) {
                session.reply(request, new Records().row().set(20, row.text("file")).set(21, 0).build());
                return;
            }
        }
        session.reply(request, new Records().row().set(20, "").set(21, 0).build());
    }

    private void noticeText(Session session, Request request) throws IOException {
        RecordSet params = request.records();
        String file = params.getString(22).trim();
        StringBuilder html = new StringBuilder();
        for (DataFile.Row row : DataFile.read("notices.txt")) {
            if (row.text("file").equals(file) && row.text("qsdm").equals(String.valueOf(params.getInt(72)))) {
                html.append("<h3>").append(row.text("title")).append("</h3><p>").append(row.text("date"))
                        .append("</p><p>").append(row.text("text")).append("</p>");
            }
        }
        Records reply = new Records();
        for (int at = 0; at < html.length(); at += PIECE) {
            reply.row().set(22, html.substring(at, Math.min(html.length(), at + PIECE)));
        }
        session.reply(request, reply.build());
    }
}
