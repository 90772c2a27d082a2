package app.cast.proxy;

import c.d.a.o0.q0.m;
import c.d.a.o0.q0.o;
import c.d.a.o0.q0.p;
import c.d.a.o0.q0.t;
import c.d.a.v;

public class PngHandler implements t {

    public final byte[] pngBytes;

    public PngHandler(HlsServer server, byte[] pngBytes) {
        this.pngBytes = pngBytes;
    }

    @Override
    public void a(m request, o response) {
        p output = (p) response;
        output.i = 200;

        output.a.f("Access-Control-Allow-Origin", "*");

        v data = new v(pngBytes);
        c.d.a.o0.q0.d_2 dataEmitter = new c.d.a.o0.q0.d_2(output, data, "image/png");

        output.getServer().i(dataEmitter, 0L);
    }
}
