/*
 * Shows one network in a list. onCreate inflates the layout and keeps its ListView, so setNetwork
 * must come after it. setNetwork sets the title from the network's k field and installs a new
 * adapter built from the network and this screen.
 */
package com.applovin.impl.mediation.debugger.ui.b;

import android.os.Bundle;
import android.widget.ListView;

import c.b.a.d.i.a$e;
import c.b.c.c_2;
import c.b.c.d_2;

import com.applovin.impl.mediation.debugger.ui.b_2;

public class a extends b_2 {
    public static final int b = 0;
    public ListView a;

    public void setNetwork(a$e network) {
        setTitle(network.k);
        c.b.a.d.i.e.c.b_2 adapter = new c.b.a.d.i.e.c.b_2(network, this);
        adapter.k = new c.b.a.d.i.e.c.b_2.a() {
        };
        this.a.setAdapter(adapter);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(d_2.mediation_debugger_detail_activity);
        this.a = (ListView) findViewById(c_2.listView);
    }
}
