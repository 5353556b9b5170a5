import java.util.Vector;

import javax.microedition.lcdui.Image;

/** Builds the layout of a BrowserConfig (skeleton). */
public final class ContentWriter {
    static int marginLeft = 2;
    static int marginRight = 2;
    static int lineGap = 2;
    static int padding = 4;
    int usedBytes;
    int fontInfo;

    static ContentWriter open(BrowserConfig page) { return new ContentWriter(); }
    final void setLayout(int layout) {}
    final void setStyle(byte style) {}
    final int getLayoutType() { return 0; }
    final void startBlock() {}
    final void setSize(int width, int height, boolean repaint) {}
    final void setRepaint(boolean repaint) {}
    final void setModel(String model) {}
    final void notify(int what) {}
    final void finish() {}
    final void finish(byte kind) {}
    final void close() {}
    final void release() {}
    final int addCard() { return 0; }
    final void setTitle(String title) {}
    final void clearTemplate() {}
    final void endCard() {}
    final void endSection() {}
    final void newLine() {}
    final void beginLine() {}
    final void endLine() {}
    final void writeIndent(String prefix) {}
    final void writeBlock(String text) {}
    final void writeString(String text) {}
    final void setFontSize(int size) {}
    final void setPosition(int x, int y) {}
    final void setLink(int link, boolean on) {}
    final void setLink(boolean on) {}
    final void addText(String text) {}
    final void addText(String text, int link) {}
    final void writeText(byte[] text) {}
    final void writeTextAt(byte[] text, int link) {}
    final void addLink(String label, String url) {}
    final int addLink(int card, int item, boolean image, boolean variables, byte mode, byte[] url) { return 0; }
    final int beginInput(int layout, boolean image, boolean submit, byte mode, byte[] url) { return 0; }
    final int beginBlock(byte[] action, byte[] enctype, byte[] charset, byte method, byte mode) { return 0; }
    final int addGo(byte[] action, byte[] enctype, byte[] charset, byte method, byte mode, byte referer) { return 0; }
    final void addPostField(byte[] name, byte[] value, int go, Object unused) {}
    final void writeImage(byte[] src, int width, int height, boolean flag, int link, byte[] alt) {}
    final void addImage(String url, Image image, byte[] data, int width, int height) {}
    final void addImage(int form, byte[] name, byte[] value, byte[] src, byte[] alt, int width, int height, boolean flag) {}
    final void addInput(byte[] name, String value, byte[] hint, int rows, int cols, int maxLength, int subtype, int form, int layout, boolean a, boolean b, int constraints, byte c) {}
    final void writeInputField(byte[] name, byte[] value, byte[] hint, int size, int maxLength, byte subtype, int form, int layout, boolean a, boolean b, boolean c) {}
    final void writeSelectField(byte[] name, byte[] value, int form, boolean checked, byte subtype, byte[] hint, boolean a, boolean b) {}
    final void writeRuleItem(byte[] name, byte[] value, int form, byte[] hint) {}
    final void writeAnchor(byte[] name, byte[] label, int form, int subtype, byte[] hint) {}
    final void writeItem(byte[] name, byte[] value, byte[] label, int form, int subtype, byte[] alt) {}
    final void writeOptions(byte[] name, byte[] title, boolean multiple, boolean disabled, int form, int layout, byte selected, Vector options, int width) {}
    final void addSelect(byte[] name, byte[] value, boolean multiple, int card, int form, byte selected, Vector options, int width) {}
    final void addOption(Object[] option, boolean multiple) {}
    final int addElement(byte type, byte subtype, int width, int height, int frame) { return 0; }
}
