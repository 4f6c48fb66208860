package com.norleno.audioengine;

public final class R {
}
