/*
 * Shows the text of AppConfig.shareUrl and AppConfig.updateUrl as wrapped lines split into pages,
 * with one extra logo page when AppConfig.musicEnabled is set. The constructor wraps the text,
 * sizes the pages and loads the logo and the PurchaseScreen images. update moves currentPage
 * between 0 and pageCount, and its exit branch requests scene 2 and frees those images. render
 * draws the lines of the current page, or the logo on the last page, and then a page counter and a
 * label in the footer.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpPage implements GameScene {
    private PakArchive pak;
    private Image logoImage;
    private int itemsPerPage;
    private int currentPage;
    private int pageCount;
    private int footerHeight = MainCanvas.font.getHeight() + 5;
    private int paddingTop = 10;
    private int paddingLeft = 5;
    private int lineGap = 3;
    private int lineSpacing = 2;
    /**
     * The wrap width leaves room for the left padding, lineGap and the width of one sample
     * character.
     */
    private String[] lines = TextRenderer.wrapText(
            new StringBuffer().append(AppConfig.shareUrl).append(AppConfig.updateUrl).toString(),
            MainCanvas.screenWidth - paddingLeft - lineGap - MainCanvas.font.stringWidth("\u5bbd"));

    public HelpPage() {
        // For example, screenHeight 208, footerHeight 21 and fontHeight 16 give (208 - 10 - 21) /
        // 18 = 9 lines per page.
        itemsPerPage = (MainCanvas.screenHeight - paddingTop - footerHeight) / (MainCanvas.fontHeight + 2);
        currentPage = 0;
        // pageCount holds the index of the last page, not a count: 25 lines at 10 per page give 25
        // / 10 = 2, which is pages 0 to 2, while 20 lines give 2 - 1 = 1.
        pageCount = lines.length / itemsPerPage;
        if (lines.length % itemsPerPage == 0) {
            pageCount--;
        }
        // an extra last page shows the logo
        if (AppConfig.musicEnabled) {
            pageCount++;
        }
        XMIDlet.frameInterval = 120;
        MainCanvas.inputEnabled = true;
        MainCanvas.updateEnabled = true;
        MainCanvas.renderEnabled = true;
        MainCanvas.frameCount = 0;
        pak = new PakArchive(new StringBuffer().append(MainCanvas.pakDir).append("/help.pak").toString());
        if (AppConfig.musicEnabled) {
            logoImage = pak.loadImage("/HKN_LOGO.png");
        }
        // The archive is only needed to read the logo, so it is dropped right after that.
        pak = null;
        PurchaseScreen.loadImages();
    }

    public final void update() {
        if ((MainCanvas.isPressed(4096) || MainCanvas.isPressed(16) || MainCanvas.isPressed(16384)) && currentPage > 0) {
            currentPage--;
        }
        if ((MainCanvas.isPressed(8192) || MainCanvas.isPressed(64) || MainCanvas.isPressed(32768)) && currentPage < pageCount) {
            currentPage++;
        }
        if (MainCanvas.isPressed(131072)) {
            MainCanvas.requestScene(2, "\u8bfb\u53d6\u4e2d...");
            logoImage = null;
            PurchaseScreen.releaseImages();
        }
    }

    public final void render(Graphics graphics) {
        graphics.setFont(MainCanvas.font);
        MainCanvas.fillScreen(4497687);
        PurchaseScreen.paintBottomBar(graphics);
        PurchaseScreen.fillPanel(graphics, 0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        int first = currentPage * itemsPerPage;
        int end = currentPage * itemsPerPage + itemsPerPage;
        for (int line = first; line < end; line++) {
            // When music is enabled, page index pageCount is the logo page and gets no text.
            if (AppConfig.musicEnabled && currentPage != pageCount || !AppConfig.musicEnabled) {
                if (end > lines.length) {
                    end = lines.length;
                }
                // line % itemsPerPage is the row within the page, so every page starts again at
                // paddingTop.
                int y = paddingTop + line % itemsPerPage * (MainCanvas.fontHeight + lineSpacing);
                TextRenderer.drawShadowedText(graphics, lines[line], paddingLeft, y, 0, 16777215);
            }
        }
        if (AppConfig.musicEnabled && currentPage == pageCount) {
            graphics.drawImage(logoImage, MainCanvas.screenWidth / 2, MainCanvas.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        graphics.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        // The counter is 1-based: currentPage 0 with pageCount 2 shows 1/3.
        String pageText = new StringBuffer().append("\u2190").append(currentPage + 1).append("/").append("")
                .append(pageCount + 1).append("\u2192").toString();
        int x = MainCanvas.screenWidth / 2 - MainCanvas.font.stringWidth(pageText) / 2;
        int y = MainCanvas.screenHeight - footerHeight;
        graphics.setColor(65535);
        TextRenderer.drawShadowedText(graphics, pageText, x, y + 2, 0, 65535);
        TextRenderer.drawShadowedText(graphics, "\u8fd4\u56de", MainCanvas.rightTextX, y + 2, 0, 65535);
    }
}
