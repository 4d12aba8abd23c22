package com.cyvolin.yalong.server;

import org.json.JSONObject;

/**
 * Answers one path and method of the backend replacement. The object returned becomes the JSON
 * body; a missing "result" is sent as 0. Handlers run one at a time (BackendServer serialises
 * them), so they may read and change ShopState freely.
 */
@FunctionalInterface
public interface Handler {
    JSONObject handle(Request req) throws Exception;
}
