package com.simibubi.create.foundation.utility;

import com.simibubi.create.Create;

import net.createmod.catnip.lang.LangBuilder;

/** Stand-in for Create's CreateLang: messages in Create's namespace. */
public final class CreateLang {
    private CreateLang() {
    }

    public static LangBuilder translate(final String key) {
        return new LangBuilder(Create.ID).translate(key);
    }

    public static LangBuilder text(final String text) {
        return new LangBuilder(Create.ID).text(text);
    }
}
