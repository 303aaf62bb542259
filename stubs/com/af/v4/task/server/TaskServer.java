// stand-in(替身): af-v4 的任务服务端, 在内存中保存客户端、任务和执行日志
package com.af.v4.task.server;

import com.af.v4.system.common.task.enums.TaskStatus;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class TaskServer {
    public static final List<JSONObject> clients = new CopyOnWriteArrayList<>();
    public static final List<JSONObject> logs = new CopyOnWriteArrayList<>();
    public static final Map<Integer, JSONObject> tasks = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    public static void start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            System.out.println(">>>> " + path + ": " + in);
            JSONObject out = new JSONObject().put("code", 200);
            switch (path) {
                case "/taskClientRegister" -> {
                    if (in.optString("address").isEmpty() || in.optString("appName").isEmpty()) out.put("code", 400);
                    else clients.add(in);
                }
                case "/taskSend" -> out.put("data", send(in));
                case "/taskSave" -> merge(in.getJSONObject("t_task_management"));
                case "/taskExecuteSave" -> logs.add(in.getJSONObject("t_task_execute_log"));
                case "/taskUpdateProgress" -> merge(in);
            }
            byte[] body = out.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    private static JSONObject merge(JSONObject fields) {
        JSONObject task = tasks.computeIfAbsent(fields.getInt("id"), key -> new JSONObject());
        fields.keySet().forEach(key -> task.put(key, fields.get(key)));
        return task;
    }

    private static JSONObject send(JSONObject in) {
        for (JSONObject task : tasks.values()) {
            if (!task.has("f_end_time") && task.optString("f_task_name").equals(in.getString("f_task_name"))
                    && task.optString("f_user_id").equals(in.getString("f_user_id"))) {
                return new JSONObject().put("isExist", true).put("data", task);
            }
        }
        int id = tasks.keySet().stream().max(Integer::compare).orElse(0) + 1;
        return new JSONObject().put("isExist", false).put("data", merge(in.put("id", id)
                .put("f_task_group_id", id)
                .put("f_task_status", TaskStatus.PENDING.getStatus())
                .put("f_create_time", new Timestamp(System.currentTimeMillis()).toString())));
    }
}
