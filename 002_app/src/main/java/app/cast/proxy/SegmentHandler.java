package app.cast.proxy;

import c.d.a.o0.q0.m;
import c.d.a.o0.q0.o;
import c.d.a.o0.q0.p;
import c.d.a.o0.q0.t;

import java.io.File;

public class SegmentHandler implements t {

    public final HlsServer server;
    public final String segmentName;

    public SegmentHandler(HlsServer server, String segmentName) {
        this.server = server;
        this.segmentName = segmentName;
    }

    @Override
    public void a(m request, o response) {
        File file = new File(String.format(server.cachePathTemplate, segmentName));

        if(!file.exists()){
            ((p)response).i = 500;
            ((p)response).c();
        } else {
            ((p)response).i = 200;
            ((p)response).a.f("Access-Control-Allow-Origin", "*");
            ((p)response).a.f("Content-Type", "video/mp2t");

            ((p)response).k(file);
        }
    }
}
