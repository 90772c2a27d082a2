package app.cast.proxy;

import c.d.a.o0.q0.m;
import c.d.a.o0.q0.o;
import c.d.a.o0.q0.p;
import c.d.a.o0.q0.t;

import java.io.File;

public class KeyHandler implements t {

    public final HlsServer server;
    public final String keyName;

    public KeyHandler(HlsServer server, String keyName) {
        this.server = server;
        this.keyName = keyName;
    }

    @Override
    public void a(m request, o response) {
        File file = new File(String.format(server.cachePathTemplate, keyName));

        if(!file.exists()){
            ((p)response).i = 500;
            ((p)response).c();
        } else {
            ((p)response).i = 200;
            ((p)response).a.f("Access-Control-Allow-Origin", "*");
            ((p)response).a.f("Content-Type", "plain/text key");

            ((p)response).k(file);
        }
    }
}
