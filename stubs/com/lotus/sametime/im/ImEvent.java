/* Stand-in for the Sametime Java toolkit: a conversation and the text that arrived in it. */
package com.lotus.sametime.im;

public class ImEvent {
    private final Im im;
    private final String text;

    ImEvent(Im im, String text) {
        this.im = im;
        this.text = text;
    }

    public Im getIm() {
        return im;
    }

    public String getText() {
        return text;
    }
}
