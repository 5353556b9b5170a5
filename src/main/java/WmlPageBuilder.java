/*
 * Turns a WML token stream from WmlTokenizer into content for a ContentWriter: cards, text, links,
 * go and prev targets with their post fields and variables, inputs, selects and options, images,
 * do and anchor commands, and event handlers. parse() walks the tokens and recurses once per
 * nested element. On each start tag it either runs inline code or calls a handle method, which
 * reads the attributes and sets state fields such as inSelect, inOption, inAnchor, inDo,
 * currentEvent and templateMarker. On the matching end tag, closeElement() uses that state to
 * write the finished element and reset it. Most work happens only while cardId marks an open card;
 * go, postfield, setvar, prev and do also work while templateMarker is set. Events are queued in
 * pendingEvents, and release() frees the tokenizer, tables and writer.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * All parse state lives in instance fields, so the recursive parse() calls share one set of flags,
 * buffers and ids rather than passing them as arguments.
 */
final public class WmlPageBuilder {
   
    /**
     * Non-null only between a template start tag and its end tag. It lets go, postfield, setvar,
     * prev and do work while no card is open.
     */
    private Object templateMarker;

    /**
     * The id that deckBuilder.addCard returned for the card being built. It is -1 when no card is
     * open or when the card was skipped because its id did not match cardName; closing the built
     * card sets it back to -1.
     */
    private int cardId;
    WmlTokenizer tokenizer = new WmlTokenizer();
    /**
     * Set at end of input or when the built card closes. It stops the loop at every recursion
     * level and skips the end-tag check after a child returns.
     */
    private boolean done;
    
    ContentWriter deckBuilder;
    /**
     * Maps input and select names to their initial values; it is created lazily and only while a
     * card is open.
     */
    private Hashtable inputValues;
    Hashtable pendingVariables; 
    /**
     * Maps a select's iname to its ivalue (or "" when ivalue is missing); expandVariables reads it
     * in mode 1.
     */
    private Hashtable selectDefaults;
    private BrowserConfig config = null;

    public Connection browser;
    private BrowserCanvas screen;
    private Display2 tab;
    Connection context;
    /**
     * Numbers options that have no value attribute; closing a select resets it to 0, so numbering
     * starts again at 1 for the next select.
     */
    private int optionCounter = 0;
    private boolean inAnchor = false;
    private String anchorText = null;
    /**
     * -1 means the card has no timer; otherwise it holds the timer value divided by 10 with
     * integer division, e.g. "250" gives 25 and "15" gives 1.
     */
    public long timerDelay = -1L;
    /**
     * Queued events, each an Object[] of {type, int[]{target block id, refresh flag}, Hashtable of
     * variables or null}, in the layout built by newEvent.
     */
    public Vector pendingEvents = null;
    /**
     * The event whose onevent element is open; refresh and setvar children update it, and closing
     * onevent queues it and clears it.
     */
    private Object[] currentEvent = null;
    private String selectName = null;
    private String selectValue = null;
    /**
     * Index in selectOptions of the option whose value equals selectValue; a byte, so only indexes
     * up to 127 are kept without wrapping.
     */
    private byte selectedIndex = 0;
    private Vector selectOptions = null;
    private boolean inOption = false;
    private String optionValue = null;
    private String optionOnPick = null;
    private String optionText = null;
    private boolean inSelect = false;
    private boolean selectMultiple = false;
    /**
     * An event captured while an option was open; it is stored in that option's entry when the
     * option closes.
     */
    private Object[] optionEvents = null;
    private boolean inDo = false;
    private String doLabel = null;
    /**
     * Lets maybeRepaint trigger once on memory use, in addition to its regular trigger every 32
     * items.
     */
    private boolean firstRepaint = true;
    private int addedItems = 0;
    /**
     * One buffer shared by every parse() level; each level clears it on entry, which is sound
     * because the caller flushes its text before it recurses.
     */
    private StringBuffer textBuffer = new StringBuffer(128);
    /**
     * Id of the most recent go or prev block (or other item) that later children attach to.
     * Postfield and setvar add to it, images and inputs link to it, and it is reset to -1 when an
     * anchor, do or event element consumes it.
     */
    private int lastItemId = -1;
    /**
     * Link id from deckBuilder.addLink for the open <a> element; text added while it is set
     * becomes part of that link, and -1 means no link is open.
     */
    private int pendingLinkId = -1;
    /**
     * Counts tokens across all recursion levels and drives the progress updates in parse().
     */
    private int stepCounter = 0;
    String baseUrl;
    /**
     * When non-null, only the card whose id attribute equals this name is built; other cards are
     * read through with cardId at -1, so their content is ignored.
     */
    String cardName = null;

    /**
     * Resets the fields that already have initializers but keeps the tokenizer created at field
     * initialization. browser, baseUrl and cardName are not set here; handleImg calls
     * browser.prefetch when Utils.measureMode is non-zero, so browser must be assigned first in
     * that mode.
     */
    public WmlPageBuilder(BrowserCanvas screen, Display2 tab, Connection context,
            ContentWriter deckBuilder, BrowserConfig config) {
        this.templateMarker = null;
        this.cardId = -1;
        this.done = false;
        this.inputValues = null;
        this.selectDefaults = null;
        this.inAnchor = false;
        this.timerDelay = -1L;
        this.pendingEvents = null;
        this.currentEvent = null;
        this.selectName = null;
        this.selectValue = null;
        this.selectedIndex = 0;
        this.selectOptions = null;
        this.inOption = false;
        this.optionValue = null;
        this.optionOnPick = null;
        this.optionText = null;
        this.inSelect = false;
        this.selectMultiple = false;
        this.optionEvents = null;
        this.inDo = false;
        this.doLabel = null;
        this.firstRepaint = true;
        this.addedItems = 0;
        this.textBuffer = new StringBuffer(128);
        this.lastItemId = -1;
        this.pendingLinkId = -1;
        this.screen = screen;
        this.context = context;
        this.config = config;
        this.tab = tab;
        this.deckBuilder = deckBuilder;
    }

    
    /**
     * Reads tokens starting from the tokenizer's current one, without advancing first, and returns
     * on an end tag (left unconsumed for the caller), at end of input, once done is set, or when
     * context.state is 0. For each start tag it handles the tag, advances past it and recurses for
     * the element's content. The child returns sitting on the end tag; this level then calls
     * closeElement, checks that token and moves past it.
     */
    final void parse() {
        // Checked exceptions (IOException) are passed on without being declared.
        try {
            // endFlag ends only this recursion level, while done ends every level.
            int endFlag = 0;
            StringBuffer collected;
            (this.textBuffer).setLength(0);
            collected = this.textBuffer;
            do {
                try {
                    // A context in state 0 stops this level before the current token is read.
                    if (this.context != null && this.context.state == 0) {
                        break;
                    }
                    int tokenType;
                    switch ((tokenType = this.tokenizer.tokenType)) {
                        case 1: // EOF
                            endFlag = 1;
                            this.done = true;
                            break;

                        case 2: { // START_TAG
                            String tagName;

                            // Text gathered before a child tag is flushed first, so text and the
                            // child's items reach deckBuilder in document order.
                            if (collected != null && collected.length() > 0) {
                                addText(collected.toString());
                                collected.setLength(0);
                            }
                            tagName = this.tokenizer.tagName;
                            boolean isSelfClosing = false;
                            {
                                String tag = tagName;
                                WmlPageBuilder parser = this;
                                if ("a".equals(tag)) {
                                    WmlPageBuilder p1;
                                    String href;
                                    // A link is made only inside a card and only for a non-empty
                                    // href. Its id goes to pendingLinkId, so text inside the <a>
                                    // joins the link until closeElement clears it.
                                    if ((p1 = parser).cardId != -1 && p1.tokenizer.attrCount > 0
                                            && ((href = p1.tokenizer.getAttribute("href")) != null && href.length() != 0)) {
                                        String resolved;
                                        // The check is for '$' in the resolved URL. Such
                                        // links are flagged because they carry variable
                                        // references.
                                        boolean hasVariables = (resolved = UrlUtils.resolveUrl(p1.baseUrl, href)).indexOf('$') != -1;
                                        byte[] payload = Utils.toBytes(resolved);
                                        p1.pendingLinkId = p1.deckBuilder.addLink(p1.cardId, p1.lastItemId, false, hasVariables,
                                                p1.config.mode, payload);
                                    }
                                } else if ("anchor".equals(tag)) {
                                    WmlPageBuilder p2;
                                    if ((p2 = parser).cardId != -1) {
                                        p2.inAnchor = true;
                                    }
                                } else if ("go".equals(tag)) {
                                    WmlPageBuilder p3;
                                    String action = "";
                                    String method = "";
                                    String acceptCharset = "";
                                    String enctype = "";
                                    int sendReferer = 0;
                                    int attrCount;
                                    // Inside a card or template, go is handled only when it has
                                    // attributes; each known attribute overwrites its default of
                                    // "", and href is resolved against baseUrl.
                                    if ((p3 = parser).cardId != -1 || p3.templateMarker != null) {
                                        if ((attrCount = p3.tokenizer.attrCount) > 0) {
                                            for (int pi = 0; pi < attrCount; ++pi) {
                                                String name;
                                                if ("href".equals(name = p3.tokenizer.getAttributeName(pi))) {
                                                    action = UrlUtils.resolveUrl(p3.baseUrl,
                                                            p3.tokenizer.getAttributeValue(pi));
                                                } else if ("method".equals(name)) {
                                                    method = p3.tokenizer.getAttributeValue(pi);
                                                } else if ("accept-charset".equals(name)) {
                                                    acceptCharset = p3.tokenizer.getAttributeValue(pi);
                                                } else if ("enctype".equals(name)) {
                                                    enctype = p3.tokenizer.getAttributeValue(pi);
                                                }
                                                if ("sendreferer".equals(name) &&
                                                     "true".equals(p3.tokenizer.getAttributeValue(pi))) {
                                                    sendReferer = 1;
                                                }
                                            }
                                            // With no accept-charset attribute, the tokenizer's
                                            // document charset is used as the charset for the
                                            // submission.
                                            if ((acceptCharset == null || acceptCharset.length() == 0)) {
                                                acceptCharset = p3.tokenizer.charset;
                                            }
                                            // The method is compared case-insensitively, so "POST"
                                            // and "post" both give 1 and any other value,
                                            // including none, gives 0.
                                            int postByte = "post".equals(method.toLowerCase()) ? 1
                                                    : 0;
                                            // The new block becomes lastItemId, so the postfield
                                            // and setvar children of this go attach to it.
                                            p3.lastItemId = p3.deckBuilder
                                                    .addGo(Utils.toBytes(action), Utils.toBytes(enctype),
                                                            Utils.toBytes(acceptCharset), (byte) postByte,
                                                            p3.config.mode, (byte) sendReferer);
                                        }
                                    }
                                } else if ("br".equals(tag)) {
                                    parser.handleBr();
                                } else if ("postfield".equals(tag)) {
                                    WmlPageBuilder p4;
                                    int attrCount;
                                    // The empty branch drops a postfield outside any card or
                                    // template, or one with no attributes.
                                    if (((p4 = parser).cardId == -1 && p4.templateMarker == null) || 
                                            (attrCount = p4.tokenizer.attrCount) <= 0) {
                                    } else {
                                        String key = "";
                                        String val = "";
                                        for (int ai = 0; ai < attrCount; ++ai) {
                                            String n = p4.tokenizer.getAttributeName(ai);
                                            if ("name".equals(n)) {
                                                key = p4.tokenizer.getAttributeValue(ai);
                                            } else if ("value".equals(n)) {
                                                val = p4.tokenizer.getAttributeValue(ai);
                                            }
                                        }
                                        WmlPageBuilder p5 = p4;
                                        // Mode 2 rewrites each variable reference into the $(name)
                                        // form and drops any :type suffix, so the reference is
                                        // passed on rather than replaced by a value.
                                        if (val.indexOf('$') != -1) {
                                            val = p5.expandVariables(val, 2);
                                        }
                                        WmlPageBuilder p6;
                                        // The field is added only when a go or prev block is
                                        // current; otherwise it is dropped.
                                        if ((p6 = p5).lastItemId != -1) {
                                            p6.deckBuilder.addPostField(Utils.toBytes(key),
                                                    Utils.toBytes(val), p6.lastItemId, null);
                                        }
                                    }
                                } else if ("setvar".equals(tag)) {
                                    WmlPageBuilder p7;
                                    int attrCount;
                                    if (((p7 = parser).cardId == -1 && p7.templateMarker == null) || 
                                            (attrCount = p7.tokenizer.attrCount) <= 0) {
                                    } else {
                                        String key = "";
                                        String val = "";
                                        for (int ai = 0; ai < attrCount; ++ai) {
                                            String n = p7.tokenizer.getAttributeName(ai);
                                            if ("name".equals(n)) {
                                                key = p7.tokenizer.getAttributeValue(ai);
                                            } else if ("value".equals(n)) {
                                                val = p7.tokenizer.getAttributeValue(ai);
                                            }
                                        }
                                        // Inside onevent, the variable is stored in the event's
                                        // own table only after a refresh element has set the
                                        // event's flag. Outside onevent it goes into the
                                        // attributes of the current block, which the code looks up
                                        // in config.frames using lastItemId as the index.
                                        if (p7.currentEvent != null) {
                                            if (((int[]) p7.currentEvent[1])[1] > 0) {
                                                if (p7.currentEvent[2] == null) {
                                                    p7.currentEvent[2] = new Hashtable();
                                                }
                                                // Slot 2 is typed Object, so it is checked before
                                                // the cast even though this code only stores
                                                // Hashtables there.
                                                if (p7.currentEvent[2] instanceof Hashtable) {
                                                    ((Hashtable) p7.currentEvent[2]).put(key, val);
                                                }
                                            }
                                        } else if (p7.lastItemId != -1) {
                                            int idx = p7.lastItemId;
                                            ((Frame) p7.config.frames.elementAt(idx)).attributes
                                                    .put(key, val);
                                        }
                                    }
                                } else if ("onevent".equals(tag)) {
                                    WmlPageBuilder p8;
                                    String evType;
                                    // An onevent needs a non-empty type. It replaces any
                                    // currentEvent with a fresh {type, {-1, 0}, null} entry whose
                                    // target is filled in when the element closes.
                                    if ((p8 = parser).cardId != -1 && ((evType = p8.tokenizer.getAttribute("type")) != null &&
                                        evType.length() != 0)) {
                                        p8.currentEvent = newEvent(evType);
                                    }
                                } else if ("img".equals(tag)) {
                                    parser.handleImg();
                                } else if ("input".equals(tag)) {
                                    parser.handleInput();
                                } else if ("prev".equals(tag)) {
                                    WmlPageBuilder p9;
                                    if ((p9 = parser).cardId == -1 && p9.templateMarker == null) {
                                    } else {
                                        // The destination is the context's current URL, unless
                                        // that URL is missing or starts with "ext:", in which case
                                        // it is "ext:back".
                                        String ctxLoc = null;
                                        if (p9.context != null && p9.context.location != null &&
                                            p9.context.location.url != null &&
                                            !p9.context.location.url.startsWith("ext:")) {
                                            ctxLoc = p9.context.location.url;
                                        }
                                        String dest = Utils.hasText(ctxLoc) ? ctxLoc : "ext:back";
                                        // The block is created only where something will use it:
                                        // inside an onevent, anchor or do element, which take
                                        // lastItemId as their target when they close.
                                        if (p9.currentEvent != null || p9.inAnchor ||
                                            p9.inDo) {
                                            p9.lastItemId = p9.deckBuilder.beginBlock(Utils.toBytes(dest), null,
                                                            null, (byte) 0, (byte) 1);
                                        }
                                    }
                                } else if ("refresh".equals(tag)) {
                                    WmlPageBuilder p10;
                                    // Setting slot 1 of the event's int[] lets later setvar
                                    // children inside this event be recorded.
                                    if (((p10 = parser).cardId == -1 && p10.templateMarker == null) || p10.currentEvent == null) {
                                    } else {
                                        ((int[]) p10.currentEvent[1])[1] = 1;
                                    }
                                } else if ("timer".equals(tag)) {
                                    WmlPageBuilder p11;
                                    String valStr;
                                    // A timer counts only inside a card; a value that is not a
                                    // number is ignored, which leaves timerDelay unchanged.
                                    if ((p11 = parser).cardId != -1 && ((valStr = p11.tokenizer
                                                    .getAttribute("value")) != null
                                            && valStr.length() != 0)) {
                                        try {
                                            p11.timerDelay = Long.parseLong(valStr) / 10L;
                                        } catch (NumberFormatException e) {
                                        }
                                    }
                                } else if ("select".equals(tag)) {
                                    parser.handleSelect();
                                } else if ("option".equals(tag)) {
                                    parser.handleOption();
                                } else if ("do".equals(tag)) {
                                    parser.handleDo();
                                } else if ("template".equals(tag)) {
                                    // closeElement clears this on the template end tag and calls
                                    // deckBuilder.endTemplate.
                                    parser.templateMarker = new Object();
                                } else if (!"ucf".equals(tag)) {
                                    if ("card".equals(tag)) {
                                        parser.handleCard();
                                    }
                                }
                            }
                            WmlTokenizer tokens;
                            // The handlers above only read attributes, so the token should still
                            // be the start tag; if it is not, the stream is out of step and an
                            // IOException is thrown, which the outer catch passes on.
                            if ((tokens = this.tokenizer).tokenType == 2) {
                                isSelfClosing = tokens.selfClosing;
                            } else {
                                throw new IOException();
                            }
                            // A self-closing tag has no content to read, so there is no child
                            // parse. The require(3) below then expects the next token to be the
                            // end tag for this element.
                            if (isSelfClosing) {
                                this.tokenizer.advance();
                            } else {
                                this.tokenizer.advance();
                                // The child call reads the content and returns on the matching end
                                // tag.
                                parse();
                            }
                            // Closing the card being built ends the whole parse: cardId goes back
                            // to -1, done is set, and the break leaves the switch so the loop
                            // condition stops. A skipped card, with cardId at -1, closes normally
                            // and parsing goes on to the next card.
                            if ("card".equals(tagName)) {
                                WmlPageBuilder p13;
                                if ((p13 = this).cardId != -1) {
                                    p13.cardId = -1;
                                    p13.done = true;
                                    break;
                                }
                                closeElement(tagName);
                            } else {
                                closeElement(tagName);
                            }
                            if (!this.done) {
                                // This checks the end tag the child parse() stopped on and moves to
                                // the next token. It is omitted once done is set, because parsing
                                // is finishing.
                                this.tokenizer.require(3);
                                this.tokenizer.advance();
                            }
                            break;
                        } /* END START_TAG case */

                        // The end tag belongs to the caller's element, so it is left unconsumed
                        // and only this level stops; pending text is flushed first so it lands
                        // inside that element.
                        case 3: // END_TAG
                            if (collected != null && collected.length() > 0) {
                                addText(collected.toString());
                                collected.setLength(0);
                            }
                            endFlag = 1;
                            break;

                        default: { // text tokens
                            String text;
                            WmlTokenizer tokens;
                            // Token types below 4 carry no text, and a type-6 token for an unknown
                            // entity yields nothing. Only type 4, or type 6 while a tag
                            // name is set, is collected.
                            if (((tokens = this.tokenizer).tokenType < 4
                                    || (tokens.tokenType == 6 && tokens.unknownEntity))) {
                                text = null;
                            } else {
                                text = tokens.readText(0);
                            }
                            if (text != null && text.length() > 0 &&
                                (tokenType == 4 || (tokenType == 6 && this.tokenizer.tagName != null))) {
                                if (collected == null) {
                                    collected = new StringBuffer();
                                }
                                collected.append(text);
                            }
                            // Each text token is consumed here whether or not its text was kept.
                            this.tokenizer.advance();
                            break;
                        }
                    }

                    // Progress is reported every 10 tokens as stepCounter / 8, capped at 60; for
                    // example, 200 tokens give 25, and from 480 tokens on the value stays 60.
                    ++this.stepCounter;
                    if (this.stepCounter % 10 == 0 && this.context != null) {
                        this.context.setProgress(Math.min(this.stepCounter >> 3, 60), 1);
                    }
                } catch (OutOfMemoryError e) {
                    // After an out-of-memory error on a token, the screen's ensureMemoryDefault is
                    // called and the loop goes on.
                    this.screen.ensureMemoryDefault();
                }
            } while (endFlag == 0 && !this.done);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Finishes an element when its end tag is reached, using the state that the start-tag handling
     * and its children left behind. Each branch handles one tag name and then leaves through the
     * labelled block; tags not listed need no closing work.
     */
    private void closeElement(String closedTag) {
        String tag;
        closeTag: {
        close: {
            if ("a".equals(tag = closedTag)) {
                if (cardId != -1) {
                    // Clearing the link id stops later text from joining the link.
                    if (pendingLinkId != -1) {
                        pendingLinkId = -1;
                    }
                }
                break close;
            }
            
            if ("anchor".equals(tag)) {
                // An anchor is written only if text was collected for it, as a "wml:anchor"
                // command whose target is lastItemId (typically the prev block made inside it).
                // lastItemId is then reset so later items do not attach to that block.
                if (cardId != -1 && inAnchor) {

                    if ((Utils.hasText(anchorText))) {
                        byte[] cmd = Utils.toBytes("wml:anchor");
                        deckBuilder.writeAnchor(cmd,
                                Utils.toBytes(anchorText),
                                lastItemId, 4, cmd);
                    }
                    inAnchor = false;
                    anchorText = null;
                    lastItemId = -1;
                }
                break close;
            }
            
            if ("go".equals(tag)) {
                break close;
            }

            if ("onevent".equals(tag)) {
                // Inside an option, the event is kept for that option's entry; otherwise its
                // target becomes the block created inside the event, and lastItemId is cleared.
                // The event is queued in both cases.
                if ((cardId != -1) && (currentEvent != null)) {
                    if (inOption) {
                        optionEvents = currentEvent;
                    } else if (lastItemId != -1) {
                           ((int[]) currentEvent[1])[0] = lastItemId;
                        lastItemId = -1;
                    }
                    addEvent(currentEvent);
                    currentEvent = null;
                }
                break close;
            }

            if ("refresh".equals(tag)) {
                break close;
            }

            if ("select".equals(tag)) {
                if (cardId != -1) {
                    // Passes the collected options and the matched index; the width argument is
                    // half of BrowserCanvas.contentRight.
                    deckBuilder.addSelect(Utils.toBytes(selectName),
                            Utils.toBytes(selectValue),
                            selectMultiple, cardId, lastItemId,
                            selectedIndex, selectOptions, BrowserCanvas.contentRight >> 1);
                    inOption = false;
                    inSelect = false;
                    selectOptions = null;
                    selectName = null;
                    selectValue = null;
                    selectedIndex = 0;
                    optionCounter = 0;
                }
                break close;
            }
            
            // An entry is added only when handleOption opened the option inside a select; a
            // missing text becomes "". The option fields are cleared in any case.
            if ("option".equals(tag)) {
                if (cardId != -1) {
                    if (optionText == null) {
                        optionText = "";
                    }
                    if (inOption) {
                    // The size before adding is this option's index; for example, if the third
                    // option of a single-choice select matches selectValue, selectedIndex becomes
                    // 2. Multi-choice selects never set it.
                    if (!selectMultiple && optionValue != null &&
                        optionValue.equals(selectValue)) {
                        selectedIndex = (byte) selectOptions.size();
                    }

                    // Entry layout: {display text, value bytes, resolved onpick URL, captured
                    // event or null}.
                    Object[] option = {optionText,
                            Utils.toBytes(optionValue), optionOnPick,
                            optionEvents};
                    selectOptions.addElement(option);
                    inOption = false;
                    }
                    optionText = null;
                    optionValue = null;
                    optionOnPick = null;
                    optionEvents = null;
                }
                break close;
            }
            
            // A closing paragraph ends the current line.
            if ("p".equals(tag)) {
                handleBr();
                break close;
            }
            
            if ("prev".equals(tag)) {
                break close;
            }

            // A do writes a "wml:do" command with the label from handleDo, targeting lastItemId;
            // closing it resets lastItemId whether or not inDo was set.
            if ("do".equals(tag)) {
                if ((cardId != -1) || (templateMarker != null)) {
                    if (inDo) {
                        byte[] cmd = Utils.toBytes("wml:do");
                        deckBuilder.writeAnchor(cmd,
                                Utils.toBytes(doLabel),
                                lastItemId, 4, cmd);
                    }
                    inDo = false;
                    lastItemId = -1;
                }
                break close;
            }

            // A template closes whether or not a card is open.
            if ("template".equals(tag)) {
                deckBuilder.endTemplate();
                templateMarker = null;
            }
        }
        break closeTag;
        }

    }
   /**
    * Adds trimmed character data to the open card after variable expansion in mode 1. Inside a
    * select, the text becomes the current option's text, and inside an anchor it becomes the
    * anchor's text; each later piece overwrites the earlier one. Otherwise it is written with
    * pendingLinkId, so it is plain text when that id is -1. Text outside a card, or text that
    * trims to empty, is dropped.
    */
   private void addText(String rawText) {
        if ((cardId == -1)) {
            return;
        }
        if ((rawText == null) || (rawText.length() == 0)) {
            return;
        }

        String text = rawText.trim();

        if ((text == null) || (text.length() == 0)) {
            return;
        }

        text = resolveVariables(text);

        if (inSelect) {
            optionText = text;
            return;
        } else if (inAnchor) {
            anchorText = text;
            return;
        }
        deckBuilder.addText(text, pendingLinkId);
        maybeRepaint();
    }

    /**
     * Reads the card's attributes. The ontimer, onenterforward and onenterbackward attributes each
     * get a target block made from the resolved URL and the tokenizer's charset, plus an event
     * pointing at it. Those blocks are created before the card check, and the card itself is added
     * only when cardName is null or equals the id. setTitle runs either way, but addEvent drops
     * the events of a skipped card.
     */
    private void handleCard() {
        String id = null;
        String title = null;

        Object[][] events = new Object[3][];
        for (int i = 0; i < tokenizer.attrCount; i++) {
            String attr = tokenizer.getAttributeName(i);
            if ("ontimer".equals(attr)) {
                events[0] = newEvent( "ontimer");
                String url = UrlUtils.resolveUrl(baseUrl,
                        tokenizer.getAttributeValue(i));
                int targetId = deckBuilder.beginBlock(Utils.toBytes (url),
                        null, Utils.toBytes (tokenizer.charset),
                        (byte) 0, config.mode);
                ((int[]) events[0][1])[0] = targetId;
            } else if ("onenterforward".equals(attr)) {
                events[1] = newEvent( "onenterforward");
                String url = UrlUtils.resolveUrl(baseUrl,
                        tokenizer.getAttributeValue(i));
                int targetId = deckBuilder.beginBlock(Utils.toBytes (url),
                        null, Utils.toBytes (tokenizer.charset),
                        (byte) 0, config.mode);
                ((int[]) events[1][1])[0] = targetId;
            } else if ("onenterbackward".equals(attr)) {
                events[2] = newEvent( "onenterbackward");
                String url = UrlUtils.resolveUrl(baseUrl,
                        tokenizer.getAttributeValue(i));
                int targetId = deckBuilder.beginBlock(Utils.toBytes (url),
                        null, Utils.toBytes (tokenizer.charset),
                        (byte) 0, config.mode);
                ((int[]) events[2][1])[0] = targetId;
            } else if ("id".equals(attr)) {
                id = tokenizer.getAttributeValue(i);
            } else if ("title".equals(attr)) {
                title = tokenizer.getAttributeValue(i);
            }
        }

        if ((cardName == null) || cardName.equals(id)) {
            cardId = deckBuilder.addCard ();
        }

        deckBuilder.setTitle(title);

        // Queue the card events, then clear the slots.
        for (int i = 0; i < events.length; i++) {
            Object[] event;
            if ((event = events[i]) != null) {
                addEvent( event);
            }
            events[i] = null;
        }
    }

    /**
     * Builds an event entry {type, int[]{target block id = -1, refresh flag = 0}, variable table =
     * null}.
     */
    private static Object[] newEvent (String tag) {
     return new Object[] { tag, new int[] {-1, 0}, null };
	}  
    	/**
    	 * Starts a select inside a card: sets inSelect, records name, value and multiple for
    	 * closeElement, starts a new option list and registers the name with an empty input value.
    	 * When iname is non-empty it also records iname with its ivalue, or "", in selectDefaults.
    	 * The name attribute wins over iname whenever it is non-null, and that includes its ""
    	 * default.
    	 */
    	private void handleSelect() {
        if ((cardId == -1)) {
            return;
        }

        WmlPageBuilder inst = this;
        int attrCount = inst.tokenizer.attrCount;

        inst.inSelect = true;

        // Defaults
        String name = "";
        String ivalue = "";
        boolean multiple = false;
        String iname = "";
        String value = "";

        // Read the attributes
        for (int i = 0; i < attrCount; i++) {
            String attr = inst.tokenizer.getAttributeName(i);
            if ("name".equals(attr)) {
                name = inst.tokenizer.getAttributeValue(i);
            } else if ("value".equals(attr)) {
                value = inst.tokenizer.getAttributeValue(i);
            } else if ("iname".equals(attr)) {
                iname = inst.tokenizer.getAttributeValue(i);
            } else if ("ivalue".equals(attr)) {
                ivalue = inst.tokenizer.getAttributeValue(i);
            } else if ("multiple".equals(attr)) {
                String multipleValue = inst.tokenizer.getAttributeValue(i);
                // Only "true", in any letter case, turns on multiple selection.
                if (multipleValue != null && "true".equals(multipleValue.toLowerCase())) {
                    multiple = true;
                }
            }
        }

        // Expansion in mode 1 means a value that refers to a select default picks that default up
        // at this point.
        value =resolveVariables(value);
        ivalue = resolveVariables(ivalue);

        String selectName = "";
        if ((name != null)) {
            selectName = name;
        } else if ((iname != null)) {
            selectName = iname;
        }

        inst.selectName = selectName;
        inst.selectValue = value;
        inst.selectMultiple = multiple;

        if (inst.selectOptions != null) {
            inst.selectOptions.removeAllElements();
            inst.selectOptions = null;
        }
        inst.selectOptions = new Vector();

        // Add select name to the list of input values.
        // Use an empty value for now.
        setInputValue(selectName, "");

        // Handle the selection preference.
        if ((iname == null) || (iname.length() <= 0)) {
            return;
        }

        String selectedValue = "";
        if ((ivalue != null) && (ivalue.length() != 0)) {
            selectedValue = ivalue;
        }

        WmlPageBuilder p = this;

        if (p.cardId == -1) {
            return;
        }

        if (p.selectDefaults == null) {
            p.selectDefaults = new Hashtable();
        }
        p.selectDefaults.put(iname, selectedValue);
    }

    /**
     * Options with no value are numbered by optionCounter: the first gets "1", the next "2", and so
     * on.
     */
    private void handleOption() {
        if ((cardId == -1)) {
            return;
        }

        int attrCount = this.tokenizer.attrCount;

        // Defaults
        String value = "";
        // The onpick URL is resolved against baseUrl before it is stored.
        String onpick = "";

        for (int i = 0; i < attrCount; i++) {
            String attr = this.tokenizer.getAttributeName(i);
            if ("onpick".equals(attr)) {
                onpick = UrlUtils.resolveUrl(baseUrl,
                                        this.tokenizer.getAttributeValue(i));
            } else if ("value".equals(attr)) {
                value = this.tokenizer.getAttributeValue(i);
            }
        }

        // If no value was specified, use a counter.
         if (Utils.isEmpty(value)) {
           // Example: in a select whose options have values none, "x" and none, the values are
           // "1", "x" and "2", because only the options without a value advance the counter.
           optionCounter++;
            value = String.valueOf(optionCounter);
        }


        value = resolveVariables(value);
        // The counter has already advanced even when the option is outside a select and is
        // ignored.
        if (!this.inSelect) {
            return;
        }
        this.inOption = true;
        this.optionValue = value;
        this.optionOnPick = onpick;
    }

    /**
     * Adds a text input to the open card. maxlength defaults to 8192, type "password" sets the
     * masked flag, and a format containing 'N' sets flag bit 2 unless Utils.deviceType is 3. The
     * value is expanded in mode 1 and also recorded as the input's initial value. Inputs with no
     * attributes are skipped.
     */
    private void handleInput() {
        if ((cardId == -1)) {
            return;
        }

        int attrCount;        
        if ((attrCount = this.tokenizer.attrCount) <= 0) {
            return;
        }

        // Defaults
        String name = "";
        String value = "";
        int max = 8192;
        String type = "";
        int flags = 0;

        for (int i = 0; i < attrCount; i++) {
            String attr = this.tokenizer.getAttributeName(i);
            if ("name".equals(attr)) {
                name = this.tokenizer.getAttributeValue(i);
            } else if ("value".equals(attr)) {
                value = this.tokenizer.getAttributeValue(i);
            } else if ("type".equals(attr)) {
                type = this.tokenizer.getAttributeValue(i);
            } else if ("maxlength".equals(attr)) {
                max = Utils.parseInt(this.tokenizer
                                        .getAttributeValue(i));
            } else if ("format".equals(attr)) {
                String formatValue = this.tokenizer
                                        .getAttributeValue(i);
                if ((Utils.deviceType != 3)&&
                    Utils.hasText(formatValue) && (formatValue.indexOf('N') != -1)) {
                    flags |= 2;
                }
            }
        }

        value = resolveVariables(value);

        boolean isPassword = false;
        if (("password".equals(type))) {
            isPassword = true;
        }

        // Add the input.
        byte[] nameBytes = Utils.toBytes (name);
        // The name bytes are passed twice, and lastItemId and cardId tie the input to the current
        // block and card.
        deckBuilder.addInput(nameBytes, value, nameBytes, 1, -1,
                max, isPassword ? 1 : 0, lastItemId, cardId, false, false, flags,(byte)1);

        // Stash the initial value for now.
        setInputValue(name, value);
    }
    /**
     * Line breaks count only inside an open card.
     */
    private void handleBr() {
                if ((cardId == -1)) {
                       return;
                   }
               deckBuilder.newLine();
    }

     /**
      * Adds an image with a non-empty src to the open card. When Utils.measureMode is 0, the size
      * is estimated from the font: one measured character plus 2 wide, or the alt text's width
      * plus 4, capped at contentRight - 2, and one font height tall. For example, with
      * contentRight 176 and an alt text 200 wide, the width is 204, capped to 174. In other modes
      * the size stays 0 by 0 and the image is prefetched through browser.
      */
     private void handleImg() {
        if (cardId == -1) {
            return;
        }
        int attrCount;
        if ((attrCount = this.tokenizer.attrCount) <= 0) {
            return;
        }
        String source = "";
        int w = 0;
        int h = 0;
        String alt = "";
        for (int i = 0; i < attrCount; i++) {
            String attr = this.tokenizer.getAttributeName(i);
            if ("src".equals(attr)) {
                source = UrlUtils.resolveUrl(baseUrl,
                        this.tokenizer.getAttributeValue(i));
            } else if (!"width".equals(attr) && !"height".equals(attr) && "alt".equals(attr)) {
                alt = this.tokenizer.getAttributeValue(i);
            }
        }
        if (source != null && source.length() != 0) {
            alt = resolveVariables(alt);
            if (Utils.measureMode == 0) {
                w = Utils.measureChar(screen.fontSize, '\u7f2c') + 2;
                h = Utils.fontHeight(screen.fontSize);
                if (Utils.hasText(alt)) {
                    w = Utils.stringWidth(screen.fontSize, alt) + 4;
                }
                if (w > BrowserCanvas.contentRight - 2) {
                    w = BrowserCanvas.contentRight - 2;
                }
            }
            // The image attaches to the current block if there is one, joins the open link if
            // there is one, and otherwise gets its own one-off "img" link, which is closed again
            // at once.
            if (lastItemId != -1) {
                byte[] na = new byte[1];
                deckBuilder.addImage(lastItemId, na, na,
                        Utils.toBytes (source), Utils.toBytes (alt),
                        w, h, false);
            } else if (pendingLinkId != -1) {
                deckBuilder.writeImage(
                        Utils.toBytes (source), w, h, false, pendingLinkId,
                        Utils.toBytes (alt));
            } else {
                pendingLinkId = deckBuilder.beginLink(cardId,
                        false, true, (byte) 1, Utils.toBytes ("img"));
                deckBuilder.writeImage(
                        Utils.toBytes (source), w, h, false, pendingLinkId,
                        Utils.toBytes (alt));
                pendingLinkId = -1;
            }
            if (Utils.measureMode != 0 && source != null && source.length() != 0) {
                browser.prefetch(source);
            }
            maybeRepaint();
        }
     }
    /**
     * Opens a do command inside a card or template, storing its label for closeElement; a missing
     * label falls back to the type, so type="accept" alone gives the label "accept". A do with no
     * attributes leaves inDo false, so its close writes nothing.
     */
    private void handleDo() {
        if ((cardId != -1)
                || (templateMarker != null)) {
            int attrCount;
            if ((attrCount = tokenizer.attrCount) <= 0) {
                return;
            }

            // Defaults
            String type = "";
            String label = "";

            for (int i = 0; i < attrCount; i++) {
                String attr = tokenizer.getAttributeName(i);
                if ("type".equals(attr)) {
                    type = tokenizer.getAttributeValue(i);
                } else if ("label".equals(attr)) {
                    label = tokenizer.getAttributeValue(i);
                }
            }

            if ((label == null) || (label.length() == 0)) {
                label = type;
            }
            inDo = true;
            doLabel = label;
        }
    }

    /**
     * Queues an event only while a card is open, creating the vector on first use.
     */
    private void addEvent(Object[] event) {
        if ((cardId == -1)) {
            return;
        }

        if (pendingEvents == null) {
            pendingEvents = new Vector();
        }
        pendingEvents.addElement(event);
    }

    /**
     * Records a name's current value only while a card is open; a repeated name overwrites the
     * earlier value.
     */
    private void setInputValue(String key, String value) {
        if ((cardId == -1)) {
            return;
        }

        if (inputValues == null) {
            inputValues = new Hashtable();
        }

        inputValues.put(key, value);
    }


    /**
     * Text without '$' is returned as it is; otherwise each reference is replaced by its select
     * default, or by "" when there is none.
     */
    private String resolveVariables(String text) {
        if (text.indexOf('$') != -1) {
                text = expandVariables(text, 1);
        }
        return text;
    }


	/**
	 * Closes the tokenizer's input and reader, drops its buffers and table, empties and drops this
	 * builder's tables, releases deckBuilder and requests garbage collection. textBuffer is
	 * nulled, so parse() cannot run again on this instance afterwards.
	 */
	public final void release() {
		if ((tokenizer != null)) {
			WmlTokenizer t = tokenizer;
			try {
				if ((t.input != null)) {
					t.input.close();
				}
			} catch (Exception e) {
			} finally {
				try {
					if ((t.input != null)) {
						t.input.close();
					}
				} catch (Exception e) {
				}
			}
			
			try {
				if (t.reader != null) {
					t.reader.close();
				}
			} catch (Exception e) {
			}

			t.reader = null;
			t.input = null;
			t.tags = null;
			t.values = null;
			t.names = null;
			t.text = null;
			t.stack = null;
			t.pending = null;
			
			if ((t.table != null)) {
			   t.table.clear();
			}
			t.table = null;
		}

     textBuffer = null;

		if (inputValues != null) {
			inputValues.clear();
		}
		inputValues = null;
		pendingVariables = null;
		
		if ((selectDefaults != null)) {
			selectDefaults.clear();
		}
		selectDefaults = null;
		
		pendingEvents = null;
		currentEvent = null;

		tab = null;
		screen = null;
		templateMarker = null;

     if ((deckBuilder != null)) {
  deckBuilder.release();
				deckBuilder = null;
     }
		selectValue = null;
		selectName = null;

		optionValue = null;
		optionText = null;
		optionOnPick = null;

		context = null;
		cardName = null;
		doLabel = null;
		baseUrl = null;

		anchorText = null;

		System.gc();
	}
	
         /**
          * Marks the tab dirty on every 32nd added item (the 32nd, 64th and so on), and once more
          * the first time deckBuilder.usedBytes goes over the configured memory limit.
          */
         private void maybeRepaint() {
		if (++addedItems % 32 == 0
				|| (firstRepaint && deckBuilder.usedBytes > config.getMemoryLimit())) {
			firstRepaint = false;
			tab.markDirty(30);
		}
	}
	
/**
     * Expand variable references in the given text. Variable references
     * may be of the form $(name) or $(name:type).
     *
     * @param text the String value containing the variables.
     * @param flag 1 substitutes the select defaults, 2 keeps each
     *        reference as $(name); other values drop the references.
     * @return a non-null String.
     */
    private String expandVariables(String text, int flag) {
        // Two-state scan. State 1 copies characters until a '$', which switches to state 2. State
        // 2 gathers a name: it skips '(', stops at ')', copies a '$' met along the way to the
        // output, and keeps name characters plus ':' and '_'. Any other character ends the name
        // and is stepped back over so state 1 copies it. Scanning ends when state 1 reaches the
        // end of the text.
        final char[] chars = text.toCharArray();
        int pos = 0;
        final int len = text.length();
        StringBuffer result = new StringBuffer(len);
        int c = 0;
        int state = 1;
        boolean cont;
        do {
            cont = false;
    	switch (state) {
        case 1:
        	if ((pos < len)) {
	        	if ((c = chars[pos++]) == '$') {
	        		state = 2;
                    cont = true;
                    break;
            		}
	        	
	            if (c == -1) {
                      break;
	             	}

	            result.append ((char) c);
	            cont = true;
	          }
	      break;

        case 2: {
                StringBuffer buf = new StringBuffer();
            	while (pos < len) {
                	if ((c = chars[pos++]) == ')') {
                		break;
                	}
                	if (c == '(') {
                		continue;
                	}
                    if (c == -1) {
                    	break;
               }
                    
                    if (c == '$') {
                    	result.append ((char) c);
                    	continue;
                    }
                    
                    if (!Utils.isNameChar((char) c)) {
                    if (c != ':' && c != '_') {
                       pos--;
                        break;
                      }
                    
                    }
                    buf.append ((char) c);
                 	}
                        
	                String name;
	                int ix;
                    // Only a ':' after the first character cuts the name, so "$(:x)" keeps ":x" as
                    // the name while a reference written as $(name:type) is looked up as name.
                    if ((ix = (name = buf.toString()).indexOf(':')) > 0) {
                        name = name.substring(0, ix);
                    }   
                    
	                String value = null;
                    // Mode 1 substitutes the select default, or "" when there is none. Mode 2
                    // writes the reference back as $(name) whether or not the input is known. Any
                    // other mode appends nothing.
                    if (flag == 1) {
	                    if ((this.selectDefaults != null) && this.selectDefaults.containsKey(name)) {
	                        value = (String)this.selectDefaults.get(name);
	                    } else value = "";
                    } else if (flag == 2) {
                    if ((this.inputValues != null) && this.inputValues.containsKey(name)) {
                    value = "$(" + name + ")";
                       } else {
                    value = "$(" + name + ")";
	                	}
	                }
	                if ((value) != null) {
                    result.append(value);
	                }
                state = 1;
                cont = true;
                break;
                }

        default:
            break;
			  }
	} while (cont);
        return result.toString();
    }  

	/**
	 * Builds an error deck as an in-memory stream: the XML declaration, an error card whose title
	 * is message 40, the code, the message s, and an extra message line for codes 2 and 8. Unless
	 * accessPointType is 1 or charsetMode is 2, it also adds a link whose href is "ext:change:"
	 * plus cpage (or empty when cpage is empty) and whose text is message 0 followed by message 17
	 * or 18, depending on whether charsetMode is 0.
	 */
	public static InputStream errWML(int code, String s, String cpage) {
		byte[] buf;//UTF_8
		StringBuffer err;
		(err = new StringBuffer())
   	 .append(XML_DECLARATION)
		.append(Utils.concat(ERROR_CARD_HEAD, WebClient.messages[40], ERROR_CODE_LABEL))
    		.append(code)
		.append("<br/>")
    			.append (s)
    	.append(code == 2 || code == 8
    	                ? new StringBuffer().append("<br/>").append(WebClient.messages[57]).toString()
			: "").append((Connection.accessPointType == 1 || Utils.charsetMode == 2)
				? ""
            : "<br/><a href=\""
                    + (Utils.isEmpty(cpage) ? "" : "ext:change:"
							+ cpage) + "\">"
                    + WebClient.messages[0]
            + (Utils.charsetMode == 0 ? WebClient.messages[17] : WebClient.messages[18])
            + "</a>")
			.append("</card></wml>");
		buf = Utils.toBytes (err.toString());
    	return new ByteArrayInputStream(buf);
	}

    /**
     * Because of erasure, the unchecked cast lets any Throwable, checked or not, be thrown without
     * a throws clause. The RuntimeException return type lets callers write "throw sneakyThrow(t)";
     * the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

	/**
	 * Declares UTF-8 encoding at the top of the error deck that errWML builds.
	 */
	private static final String XML_DECLARATION = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/**
	 * Opens the error card and leaves its title attribute open, so the message appended next
	 * becomes the title.
	 */
	private static final String ERROR_CARD_HEAD = "<card id =\"error\" title=\"";
	/**
	 * Ends the title attribute and the card start tag; the error code number is appended right
	 * after this text.
	 */
	private static final String ERROR_CODE_LABEL = "！\">错误代码：";
}
