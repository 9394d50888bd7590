// Stand-in for the app's backend (not part of the app): used by the tests and the start command.
// Uploads: multipart /api/upload/... (field "file") and raw /api/storage/object/...; the stored
// files are then served with GET at the URL the upload answered.
package com.caldaria.merchant.stubserver;

import java.nio.charset.StandardCharsets;

final class FileApi implements StubServer.Handler {
    private final Store s;

    FileApi(Store s) {
        this.s = s;
    }

    @Override
    public Object handle(Req r) {
        if (r.method.equals("GET") && (r.under("/files") || r.under("/api/storage/object/public"))) {
            byte[] bytes = s.files.get(r.path);
            if (bytes == null) throw Req.fail(404, "文件不存在");
            return new Req.Raw(s.fileTypes.get(r.path), bytes);
        }
        if (r.method.equals("POST") && r.under("/api/upload")) {
            s.user(r);
            String folder;
            String objectId;
            if (r.is("POST", "/api/upload/image")) {
                folder = r.q("folder");
                objectId = r.q("objectId");
            } else if (r.is("POST", "/api/upload/product/*") || r.is("POST", "/api/upload/customer/*")) {
                folder = r.seg(2);
                objectId = r.seg(3);
            } else if (r.is("POST", "/api/upload/order/*/*")) {
                folder = "order/" + r.seg(4);
                objectId = r.seg(3);
            } else {
                return null;
            }
            if (folder == null || objectId == null) throw Req.fail(400, "缺少上传目录或对象 ID");
            String[] part = filePart(r);
            if (part == null) throw Req.fail(400, "缺少上传文件 file");
            String path = "/files/" + folder + "/" + objectId + "/" + Store.id() + extension(part[1], part[2]);
            store(path, part[2], part[0].getBytes(StandardCharsets.ISO_8859_1));
            return Json.obj("success", true, "url", origin(r) + path);
        }
        if (r.method.equals("POST") && r.under("/api/storage/object")) {
            s.user(r);
            String key = r.path.substring("/api/storage/object/".length());
            if (key.isBlank() || r.body.length == 0) throw Req.fail(400, "缺少文件");
            String type = r.header("Content-Type");
            store("/api/storage/object/public/" + key, type == null ? "application/octet-stream" : type, r.body);
            return Json.obj("Key", key, "url", origin(r) + "/api/storage/object/public/" + key);
        }
        return null;
    }

    private void store(String path, String type, byte[] bytes) {
        s.files.put(path, bytes);
        s.fileTypes.put(path, type);
    }

    /** The origin the caller used (Host header), so answered URLs reach this server. */
    private String origin(Req r) {
        String host = r.header("Host");
        return host == null ? s.baseUrl : "http://" + host;
    }

    /** {bytes as ISO-8859-1 text, file name, content type} of the multipart field "file", or null. */
    private static String[] filePart(Req r) {
        String contentType = r.header("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return null;
        String boundary = "--" + contentType.substring(at + 9).replace("\"", "").split(";")[0].trim();
        String raw = new String(r.body, StandardCharsets.ISO_8859_1);
        int start = raw.indexOf(boundary);
        while (start >= 0) {
            int headerStart = start + boundary.length() + 2;
            int headerEnd = raw.indexOf("\r\n\r\n", headerStart);
            int next = raw.indexOf("\r\n" + boundary, headerEnd < 0 ? headerStart : headerEnd);
            if (headerEnd < 0 || next < 0) return null;
            String headers = raw.substring(headerStart, headerEnd);
            String lower = headers.toLowerCase();
            if (lower.contains("name=\"file\"")) {
                String fileName = between(headers, "filename=\"", "\"");
                String type = null;
                for (String line : headers.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) type = line.substring(13).trim();
                }
                return new String[] {raw.substring(headerEnd + 4, next), fileName, type == null ? "application/octet-stream" : type};
            }
            start = raw.indexOf(boundary, next + 2);
        }
        return null;
    }

    private static String between(String text, String from, String to) {
        int a = text.indexOf(from);
        if (a < 0) return "";
        int b = text.indexOf(to, a + from.length());
        return b < 0 ? "" : text.substring(a + from.length(), b);
    }

    private static String extension(String fileName, String type) {
        int dot = fileName.lastIndexOf('.');
        if (dot >= 0 && fileName.length() - dot <= 6) return fileName.substring(dot).toLowerCase();
        if (type.contains("png")) return ".png";
        if (type.contains("webp")) return ".webp";
        return ".jpg";
    }
}
