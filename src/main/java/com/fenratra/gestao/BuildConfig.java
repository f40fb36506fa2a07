package com.fenratra.gestao;

final class BuildConfig {
    static final boolean DEBUG = false;
}
