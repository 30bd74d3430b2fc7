package br.api.radiosnet;

public final class R {
    public static final class drawable {
        public static final int ic_launcher = 0x7f010000;
        public static final int ic_notificacao = 0x7f010001;
    }

    public static final class raw {
        public static final int isrg_root_x1 = 0x7f020000;
    }

    public static final class xml {
        public static final int rede = 0x7f030000;
    }
}
