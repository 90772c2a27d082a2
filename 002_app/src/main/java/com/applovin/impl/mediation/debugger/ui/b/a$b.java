/*
 * Holds the data for one list row and can be made only through the nested builder b_2. The builder
 * gathers a c.b.a.d.i.e.c.b_2.b_3 value, two spanned strings, a string, three ints and a flag. Its
 * b() hands the builder to the private constructor, which copies those values into this object's
 * final fields and inherited fields.
 */
package com.applovin.impl.mediation.debugger.ui.b;

import android.text.SpannedString;

import c.b.a.d.i.a$d;

public class a$b extends a$d {
    public final boolean j;
    public final c.b.a.d.i.e.c.b_2.b_3 f;
    public final int h;
    public final int i;
    public final String g;

    public static class b_2 {
        public boolean i;
        public SpannedString c_4;
        public c.b.a.d.i.e.c.b_2.b_3 a_4;
        public int g;
        public int h;
        public String d_5;
        public a$d.a f;
        public SpannedString b;
        /**
         * Used for e_3 unless changed; the constructor writes this same constant into d_5 whatever
         * the builder holds.
         */
        public int e = -16777216;

        public b_2(c.b.a.d.i.e.c.b_2.b_3 a_4) {
            this.a_4 = a_4;
            // Each builder starts with the DETAIL type, which the constructor passes to the
            // superclass, and with the flag off.
            this.f = a$d.a.DETAIL;
            this.i = false;
        }

        public a$b b() {
            return new a$b(this);
        }

        public b_2 c(String str) {
            this.c_4 = new SpannedString(str);
            return this;
        }

        public b_2 a(String str) {
            this.b = new SpannedString(str);
            return this;
        }
    }

    @Override
    public boolean a() {
        return this.j;
    }

    @Override
    public int e() {
        return this.h;
    }

    @Override
    public int f() {
        return this.i;
    }

    @Override
    public String toString() {
        return "NetworkDetailListItemViewModel{text=" + ((Object) this.b) + ", detailText=" + ((Object) this.c_4) + "}";
    }

    private a$b(b_2 builder) {
        super(builder.f);
        this.f = builder.a_4;
        this.b = builder.b;
        this.c_4 = builder.c_4;
        this.g = builder.d_5;
        this.d_5 = -16777216;
        this.e_3 = builder.e;
        this.h = builder.g;
        this.i = builder.h;
        this.j = builder.i;
    }
}
