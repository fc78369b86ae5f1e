package app.core;

import java.util.List;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;

public abstract class ContactsHolder {
    public static final List voices;

    static {
        Pair[] voicePairs = {new Pair("irina", "Ирина"), new Pair("dmitri", "Дмитрий"), new Pair("ruslan", "Руслан"), new Pair("denis", "Денис")};
        // Built once at class load; every getVoices call returns this same list instance.
        voices = CollectionsKt.listOf(voicePairs);
    }

    public static List getVoices() {
        return voices;
    }
}
