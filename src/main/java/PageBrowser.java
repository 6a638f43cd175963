/*
 * Shows text pages, fetched over HTTP or read from bundled resources, in a scrollable view with
 * selectable links, a ten-entry back/forward history, a pop-up command menu and an emoticon picker
 * for a text input box. A load sets url and starts a new thread on run. The thread reads bytes
 * into data, and onDataLoaded decodes them and passes them to renderPlainText or
 * renderNumberedPage, which both feed parseLines to build the wrapped lines and links arrays; the
 * page is then recorded in history. The public handleKeys and paint methods read the same lines,
 * links, selectedLine and scrollOffset that parsing writes. The state field tells them whether a
 * fetch is running (2) or the emoticon picker is open (5). Back and forward re-render stored page
 * text instead of fetching it again.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Each page load runs on a new Thread built with this object as its Runnable, and this object also
 * listens for the input box's commands.
 */
public final class PageBrowser extends Thread
    implements CommandListener
{

    /**
     * Address of the page being or last loaded; fetchHttp appends its query parameters to a local
     * copy only, so this field and the history keep the bare address.
     */
    private String url;
    /**
     * Loaded once by loadResources; goHome drops it along with both images, so the next load reads
     * them again.
     */
    private PakArchive resources;
    /**
     * Bytes of the last read; only the first dataLength of them are decoded by onDataLoaded.
     */
    private byte[] data;
    /**
     * Copy of data taken by backupData before each read replaces it.
     */
    private byte[] dataBackup;
    /**
     * Minimum MainCanvas.progress needed for the next load; parseLines clears it on every parse
     * and sets it from a 2# link, and checkVipAccess enforces it.
     */
    public int requiredVip;
    /**
     * Set to 0 when a load starts, 2 while an HTTP read runs, 1 when a load ends, 4 by goHome or
     * by the menu key during a read, and 5 while the emoticon picker shows.
     */
    int state;
    /**
     * State saved when the emoticon picker opens and restored when it closes.
     */
    private int previousState;
    /**
     * One entry per logical line, each an array of its wrapped display rows; scrollOffset and
     * lineAt count these rows.
     */
    private String lines[][];
    /**
     * Parallel to lines: null for plain text, otherwise a page address or a two-character action
     * code that handleKeys acts on.
     */
    String links[];
    /**
     * Five parallel ten-slot arrays hold each recorded page's URL, decoded text, type (1 numbered
     * page, 2 plain text), selected line and scroll offset.
     */
    private int historyTypes[] = new int[10];
    private String historyUrls[] = new String[10];
    private String historyContents[] = new String[10];
    private int historyRows[] = new int[10];
    private int historyOffsets[] = new int[10];
    /**
     * Number of entries up to and including the page shown, so the current page sits at
     * historySize - 1.
     */
    private int historySize;
    /**
     * Index of the last entry goForward may reach; recording a new page moves it to that page, so
     * forward entries are dropped.
     */
    private int historyTop;
    /**
     * Highlighted menu item, 0..6 with wrap-round, indexing menuLabels and the menu switch in
     * handleKeys in the same order.
     */
    private int menuIndex;
    private String baseUrl;
    private int spId;
    private int forumId;
    private TextBox inputBox;
    private int loadAttempts;
    private int selectedLine;
    /**
     * Rows scrolled off the top, counted in wrapped rows rather than logical lines.
     */
    private int scrollOffset;
    /**
     * Seven labels drawn in the pop-up menu; their order matches menu cases 0..6 in handleKeys.
     */
    private static String menuLabels[] = {
        "4\u952E:\u540E \u9000", "6\u952E:\u524D \u8FDB", "2\u952E:\u4E0A \u7FFB", "8\u952E:\u4E0B \u7FFB", "*\u952E:\u5237 \u65B0", "#\u952E:\u5B98 \u7F51", "0\u952E:\u56DE\u6E38\u620F"
    };
    /**
     * Strip that paint cuts by x offset: top-bar left cap, tile and right cap at 0, 118 and 158;
     * bottom caps at 208 and 279 and the bottom tile at 236.
     */
    private Image barImage;
    /**
     * Row of 20-pixel emoticon tiles, tile n starting at x = n * 20.
     */
    private Image emoticonImage;
    private int originX;
    private int originY;
    private int width;
    private int height;
    private static Font font;
    /**
     * Height of one wrapped row: the font height plus 4 pixels of spacing.
     */
    private int lineHeight;
    private int visibleLines;
    /**
     * Picker cursor, column 0..4 and row 0..3, wrapped in handleKeys.
     */
    private int emoticonColumn;
    private int emoticonRow;
    /**
     * Size of a wide glyph, used to centre 20-pixel emoticon tiles in a character cell.
     */
    private int charWidth;
    private int charHeight;
    private boolean menuOpen;
    /**
     * Cleared by parseLines when a page has a 5# link, so onDataLoaded keeps that page out of
     * history.
     */
    private boolean recordHistory;

    public PageBrowser(Font pageFont, int x, int y, int pageWidth, int pageHeight, String terminal, int sp)
    {
        // loadUrl puts this in front of every relative path.
        baseUrl = "http://10.0.0.172/bbs/lite/";
        loadAttempts = 0;
        XMIDlet.frameInterval = 120;
        font = pageFont;
        originX = 0;
        // originY ends at 0 after the step below, and height loses 36 pixels for the two 18-pixel
        // bars that paint draws at originY - 18 and originY + height.
        originY = -18;
        width = pageWidth;
        height = pageHeight;
        originY += 18;
        height -= 36;
        forumId = 33;
        spId = 41;
        lineHeight = font.getHeight() + 4;
        // Example: height 284 and a 16-pixel font give 20-pixel rows and 14 visible rows.
        visibleLines = height / lineHeight;
        menuIndex = 0;
        selectedLine = 0;
        resetHistory();
        System.out.println(forumId + ":g/s:" + spId);
        charWidth = font.charWidth('\u5BBD');
        charHeight = font.getHeight();
    }

    /**
     * Maps a wrapped-row index to the logical line whose cumulative row count first reaches it.
     * Example: row counts {2,3,1}, row = 4 gives line 1. If row exceeds the total, the total row
     * count is returned.
     */
    private int lineAt(int row)
    {
        int total = 0;
        for(int line = 0; line < lines.length; line++)
        {
            total += lines[line].length;
            if(total >= row)
            {
                return line;
            }
        }

        return total;
    }

    /**
     * Handles the three commands that handleKeys adds to the input box, matched by their labels.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        // Back only closes the emoticon picker when it is open; on every path the method ends by
        // showing the game screen again.
        if(command.getLabel().equals("\u8FD4\u56DE") && state == 5)
        {
            state = previousState;
        }
        if(command.getLabel().equals("\u63D0\u4EA4"))
        {
            // loadUrl passes ASCII unchanged, so the typed text's own query characters are
            // percent-encoded here; loadUrl encodes the rest of the whole string.
            String target = links[selectedLine].substring(2, links[selectedLine].length());
            String text = inputBox.getString();
            StringBuffer typed = new StringBuffer();
            for(int i = 0; i < text.length(); i++)
            {
                if("%&=#+".indexOf(text.charAt(i)) != -1)
                {
                    typed.append("%").append(Integer.toHexString(text.charAt(i)));
                } else
                {
                    typed.append(text.charAt(i));
                }
            }
            // Example: link 1#post?id=5 with typed text a&b loads post?id=5&txt=a%26b through
            // loadUrl, which adds baseUrl and UTF-8 escapes any non-ASCII characters.
            loadUrl(target + "&txt=" + typed);
        } else
        if(command.getLabel().equals("\u8868\u60C5"))
        {
            // Opens the picker on the top-left tile and remembers the state to restore; handleKeys
            // drives the picker while state is 5.
            emoticonRow = 0;
            emoticonColumn = 0;
            previousState = state;
            state = 5;
        }
        XMIDlet.display.setCurrent(XMIDlet.gameScreen);
    }

    /**
     * Re-renders the entry after the current one from its stored text without fetching, then
     * restores the selection and scroll that parseLines reset. Example: entries 0..2 recorded and
     * one popHistory leave historySize 2 and historyTop 2, so next is 2 and that page returns.
     */
    private void goForward()
    {
        int next = historySize;
        if(next <= historyTop)
        {
            historySize++;
            if(historyTypes[next] == 1)
            {
                renderNumberedPage(historyContents[next]);
            } else
            {
                renderPlainText(historyContents[next]);
            }
            selectedLine = historyRows[next];
            scrollOffset = historyOffsets[next];
        }
    }

    private void scrollDown()
    {
        if(lines == null || selectedLine >= lines.length - 1)
        {
            return;
        }
        selectedLine++;
        if(selectedLine - lineAt(scrollOffset + visibleLines) >= 0)
        {
            scrollOffset += lines[selectedLine].length;
        }
        // Saves the position into the current history entry so that back and forward restore it.
        if(historySize > 0)
        {
            historyRows[historySize - 1] = selectedLine;
            historyOffsets[historySize - 1] = scrollOffset;
        }
    }

    private void scrollUp()
    {
        if(lines == null || selectedLine <= 0)
        {
            return;
        }
        selectedLine--;
        if(selectedLine <= lineAt(scrollOffset) + 1)
        {
            scrollOffset -= lines[selectedLine].length;
            if(scrollOffset < 0)
            {
                scrollOffset = 0;
            }
        }
        if(historySize > 0)
        {
            historyRows[historySize - 1] = selectedLine;
            historyOffsets[historySize - 1] = scrollOffset;
        }
    }

    /**
     * Draws the visible rows, the selection frame, the loading banner, the top and bottom bars,
     * and then the menu and the emoticon picker; later drawing covers earlier drawing.
     */
    public final void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(originX, originY, width, height);
        // row counts every wrapped row from the page top, while shown counts only the drawn rows
        // and sets each one's y; selectedFirst and selectedLast record the view rows where the
        // selected line starts and ends.
        int row = 0;
        int shown = 0;
        int selectedLast = -1;
        int selectedFirst = -1;
        if(lines != null)
        {
            for(int line = 0; line < lines.length; line++)
            {
                for(int part = 0; part < lines[line].length; part++)
                {
                    // Rows above scrollOffset are counted but not drawn.
                    if(row >= scrollOffset)
                    {
                        if(line == selectedLine)
                        {
                            if(part == 0)
                            {
                                selectedFirst = shown;
                            }
                            if(part == lines[line].length - 1)
                            {
                                selectedLast = shown;
                            }
                            // A selected link row gets a red bar with white text; a selected plain
                            // line stays black and is framed after the loop; other links draw blue
                            // (255) and plain text draws black.
                            if(links[line] != null)
                            {
                                g.setColor(0xdb353a);
                                g.fillRect(0 + originX, 2 + originY + shown * lineHeight - 1, width, lineHeight);
                                g.setColor(0xffffff);
                            } else
                            {
                                g.setColor(0);
                            }
                        } else
                        if(links[line] == null)
                        {
                            g.setColor(0);
                        } else
                        {
                            g.setColor(255);
                        }
                        if(lines[line][part] != null)
                        {
                            String text = lines[line][part];
                            int textX = 5 + originX;
                            int textY = 4 + originY + shown * lineHeight;
                            int offsetX = 0;
                            int emoticon;
                            for(int n = 0; n < text.length(); n++)
                            {
                                // each of these glyphs stands for an emoticon tile in emoticonImage
                                if((emoticon = "\u2474\u2475\u2476\u2477\u2478\u2479\u247A\u247B\u247C\u247D\u247E\u247F\u2480\u2481\u2482\u2483\u2484\u2485\u2486\u2487\u3220\u3221\u3222\u3223\u3224".indexOf(text.charAt(n) + "")) != -1)
                                {
                                    // The tile is centred in a wide-glyph cell while the pen
                                    // advances by the font's width for that character. Example:
                                    // glyph index 3 is drawn from x = 60 in the strip.
                                    ImageDrawer.drawRotated(g, emoticonImage, emoticon * 20, 0, 20, 20, 0, textX + offsetX + (charWidth - 20) / 2, textY + (charHeight - 20) / 2);
                                } else
                                {
                                    g.drawChar(text.charAt(n), textX + offsetX, textY, 0);
                                }
                                offsetX += font.charWidth(text.charAt(n));
                            }
                        }
                        // The counter moves before the divider test, so the loop ends as soon as
                        // the view is full and no divider is drawn under the last visible row.
                        if(++shown >= visibleLines)
                        {
                            break;
                        }
                        // A grey divider goes under the last row of each logical line, at the top
                        // edge of the next row slot.
                        if(part == lines[line].length - 1)
                        {
                            g.setColor(0xcccccc);
                            g.drawLine(originX + 2, 2 + originY + shown * lineHeight - 1, (originX + width) - 4, 2 + originY + shown * lineHeight - 1);
                        }
                    }
                    row++;
                }

                if(shown >= visibleLines)
                {
                    break;
                }
            }

            // selectedFirst stays -1 when the selected line's first row is scrolled above the
            // view, so no frame is drawn.
            if(selectedFirst >= 0)
            {
                // A plain selected line gets a single black frame; a link gets a black outer and a
                // white inner frame round its red bar.
                if(links[selectedLine] == null)
                {
                    g.setColor(0);
                    g.drawRect(originX + 1, 2 + originY + selectedFirst * lineHeight, width - 3, (selectedLast - selectedFirst + 1) * lineHeight);
                } else
                {
                    g.setColor(0);
                    if(selectedLast < selectedFirst)
                    {
                        // If the selected link's last row falls below the view, selectedLast was
                        // never set, and the frame is extended by the line's row count.
                        selectedLast = selectedFirst + lines[selectedLine].length;
                    }
                    g.drawRect(originX, 2 + originY + selectedFirst * lineHeight - 2, width - 1, (selectedLast - selectedFirst + 1) * lineHeight + 2);
                    g.setColor(0xffffff);
                    g.drawRect(originX + 1, 2 + originY + selectedFirst * lineHeight - 1, width - 3, (selectedLast - selectedFirst + 1) * lineHeight);
                }
            }
        }
        // While fetchHttp runs, a black strip with yellow loading text covers the bottom of the
        // page area.
        if(state == 2)
        {
            g.setColor(0);
            g.fillRect(originX, (originY + height) - lineHeight - 4, width, lineHeight + 4);
            g.setColor(0xffff00);
            g.drawString("\u52A0\u8F7D\u4E2D...", originX + 10, (originY + height) - lineHeight - 2, 0);
        }
        
        // Widens the clip to take in the two 18-pixel bars outside the page area.
        g.setClip(originX, originY - 18, width, height + 36);
        ImageDrawer.drawRotated(g, barImage, 0, 0, 118, 18, 0, originX, originY - 18);
        // Tiles are repeated until they span the width, and the 50-pixel right cap is drawn over
        // the end. Example: width 240 gives (240 - 118) / 40 + 1 = 4 tiles from x 118 to 278, and
        // the excess is clipped.
        for(int tile = 0; tile < (width - 118 ) / 40 + 1 ; tile++)
        {
        	ImageDrawer.drawRotated(g, barImage, 118, 0, 40, 18, 0, originX + 118 + tile * 40, originY - 18);
        }
        ImageDrawer.drawRotated(g, barImage, 158, 0, 50, 18, 0, originX + width - 50, originY - 18);
        // On device type 3 the two 27-pixel bottom caps (strip x 208 and 279) swap sides.
        if (MainCanvas.deviceType != 3) {
            ImageDrawer.drawRotated(g, barImage, 208, 0, 27, 18, 0, originX, originY + height);
        }else{
            ImageDrawer.drawRotated(g, barImage, 279, 0, 27, 18, 0, originX, originY + height);
        }
        
        for(int tile = 0; tile < (width - 27) / 40 + 1; tile++)
        {
            ImageDrawer.drawRotated(g, barImage, 236, 0, 40, 18, 0, originX + 27 + tile * 40, originY + height);
        }
        if (MainCanvas.deviceType != 3) {
            ImageDrawer.drawRotated(g, barImage, 279, 0, 27, 18, 0, originX + width - 27, originY + height);
        }else{
            ImageDrawer.drawRotated(g, barImage, 208, 0, 27, 18, 0, originX + width - 27, originY + height);
        }
        if(menuOpen)
        {
            // The menu is seven rows of font height + 4 and six wide glyphs across, anchored to
            // the bottom-right of the page area, with a double black border.
            int menuHeight = (font.getHeight() + 4) * 7;
            int menuWidth = font.charWidth('\u5BBD') * 6;
            g.setColor(0);
            g.drawRect(originX + width - menuWidth, originY + height - menuHeight, menuWidth - 1, menuHeight - 1);
            g.drawRect((originX + width) - menuWidth - 1, (originY + height) - menuHeight - 1, menuWidth + 1, menuHeight + 1);
            g.setColor(0xffffff);
            g.fillRect(originX + width - menuWidth + 1, originY + height - menuHeight + 1, menuWidth - 2, menuHeight - 2);
            g.setColor(0);
            for(int item = 0; item < 7; item++)
            {
                if(menuIndex == item)
                {
                	g.setColor(0xdb353a);
                    g.fillRect(originX + width - menuWidth + 2, ((originY + height) - menuHeight) + item * (font.getHeight() + 4) + 1, menuWidth - 4, font.getHeight() + 2);
                }
                g.setColor(0);
                g.drawString(menuLabels[item], (originX + width) - menuWidth + 5, ((originY + height) - menuHeight) + item * (font.getHeight() + 4) + 2, 0);
            }

        }
        // A title box sits above an 84-pixel panel showing four 100-pixel slices of the emoticon
        // strip, one per row, so row r and column c show tile r * 5 + c; the cursor frame moves 20
        // pixels per step.
        if(state == 5)
        {
            g.setColor(0);
            g.fillRect(originX, (originY + height) - 80 - 4 - charHeight - 4, width, 44);
            g.setColor(0xffffff);
            g.fillRect(originX + 2, (originY + height) - 80 - 2 - charHeight - 4, width - 4, 44);
            g.setColor(0);
            g.drawString("\u9009\u62E9\u8868\u60C5\uff1A", originX + 5, (originY + height) - 80 - 4 - charHeight - 2, 0);
            g.setColor(0);
            g.fillRect(originX, (originY + height) - 80 - 4, width, 84);
            g.setColor(0xffffff);
            g.fillRect(originX + 2, (originY + height) - 80 - 2, width - 4, 84);
            ImageDrawer.drawRotated(g, emoticonImage, 0, 0, 100, 20, 0, originX + (width - 100) / 2, originY + height - 80);
            ImageDrawer.drawRotated(g, emoticonImage, 100, 0, 100, 20, 0, originX + (width - 100) / 2, originY + height - 60);
            ImageDrawer.drawRotated(g, emoticonImage, 200, 0, 100, 20, 0, originX + (width - 100) / 2, originY + height - 40);
            ImageDrawer.drawRotated(g, emoticonImage, 300, 0, 100, 20, 0, originX + (width - 100) / 2, originY + height - 20);
            g.setColor(0);
            g.drawRect((originX + (width - 100) / 2 + emoticonColumn * 20) - 1, (originY + height - 80 + emoticonRow * 20) - 1, 20, 20);
        }
    }

    /**
     * Reads the archive and both images only while resources is null, so later loads reuse them;
     * each load also closes the menu.
     */
    private void loadResources()
    {
        if(resources == null)
        {
            resources = new PakArchive("/gnet.pak");
            barImage = resources.loadImage("/gbar.png");
            emoticonImage = resources.loadImage("/emo.png");
        }
        menuOpen = false;
    }

    /**
     * Returns true when no level is needed or MainCanvas.progress reaches requiredVip. Otherwise
     * it replaces the page with a notice whose only link, 8#, is selected, and returns false so
     * that no load starts; history and state stay as they were.
     */
    private boolean checkVipAccess()
    {
        if(requiredVip > 0)
        {
            if(MainCanvas.progress < requiredVip)
            {
                lines = new String[6][1];
                links = new String[6];
                
                lines[0][0] = "您的VIP等级为" + MainCanvas.progress + "级";
                lines[1][0] = "VIP为" + requiredVip + "级时才能进入！";
                
                lines[2][0] = "游戏中每成功";
                lines[3][0] = "发送一条短信";
                lines[4][0] = "VIP等级便加“1”！";
                
                lines[5][0] = "【返回上页】";
                links[5] = "8#";
                
                selectedLine = 5;
                scrollOffset = 0;

                return false;
            } else
            {
                return true;
            }
        } else
        {
            return true;
        }
    }

    public final void loadUrl(String path)
    {
        loadResources();
        if(checkVipAccess())
        {
            // The path is UTF-8 escaped before baseUrl is put in front of it.
            url = baseUrl + encodeUrl(path);
            startLoading();
        }
    }

    public final void loadRawUrl(String address)
    {
        loadResources();
        if(checkVipAccess())
        {
            url = address;
            startLoading();
        }
    }

    /**
     * Clears URLs, texts and types in all ten slots and sets both counters to 0; saved rows and
     * offsets are left and get overwritten when a slot is next recorded.
     */
    private void resetHistory()
    {
        for(int i = 0; i < 10; i++)
        {
            historyUrls[i] = null;
            historyContents[i] = null;
            historyTypes[i] = 0;
        }

        historySize = 0;
        historyTop = historySize;
    }

    /**
     * Steps historySize down and fetches the URL at the new historySize, which is the entry of the
     * page now shown; onDataLoaded records the result at that index and moves historyTop there.
     * Key 2048 and menu item 4 run this.
     */
    private void goBack()
    {
        if(historySize > 0)
        {
            historySize--;
            url = historyUrls[historySize];
            startLoading();
        }
    }

    /**
     * Empties history, drops the archive and images so they can be collected, sets state 4 and
     * asks MainCanvas for scene 2; loadResources reloads the assets on the next load.
     */
    private void goHome()
    {
        resetHistory();
        barImage = null;
        emoticonImage = null;
        resources = null;
        System.gc();
        state = 4;
        MainCanvas.requestScene(2, "");
    }

    /**
     * Each call starts a new thread running run on this object with the current url; state stays 0
     * until onDataLoaded sets 1.
     */
    private void startLoading()
    {
        state = 0;
        (new Thread(this)).start();
    }

    /**
     * Encodes each char at or above 0x80 as UTF-8 bytes in lowercase %-hex, passes other ASCII
     * through and turns spaces into underscores; a NUL char ends the input.
     */
    private static String encodeUrl(String text)
    {
        char chars[] = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        StringBuffer encoded = new StringBuffer();
        for(int i = 0; i < chars.length && chars[i] != 0; i++)
        {
            char c;
            if((c = chars[i]) < '\200')
            {
                if(c == ' ')
                {
                    encoded.append("_");
                } else
                {
                    encoded.append(chars[i]);
                }
            } else
            if(c < '\u0800')
            {
                encoded.append("%").append(Integer.toHexString(c >> 6 & 0x1f | 0xc0));
                encoded.append("%").append(Integer.toHexString(c & 0x3f | 0x80));
            } else
            if(c < 0x10000)
            {
                // Example: 0x4E2D gives 4 | 0xe0 = e4, 0x38 | 0x80 = b8 and 0x2d | 0x80 = ad,
                // written %e4%b8%ad.
                encoded.append("%").append(Integer.toHexString(c >> 12 & 0xf | 0xe0));
                encoded.append("%").append(Integer.toHexString(c >> 6 & 0x3f | 0x80));
                encoded.append("%").append(Integer.toHexString(c & 0x3f | 0x80));
            } else
            if(c < 0x200000)
            {
                encoded.append("%").append(Integer.toHexString(c >> 18 & 7 | 0xf8));
                encoded.append("%").append(Integer.toHexString(c >> 12 & 0x3f | 0x80));
                encoded.append("%").append(Integer.toHexString(c >> 6 & 0x3f | 0x80));
                encoded.append("%").append(Integer.toHexString(c & 0x3f | 0x80));
            }
        }

        return encoded.toString();
    }

    public final void run()
    {
        try
        {
            String scheme = url.substring(0, 7);
            System.out.println("Gnet:" + scheme);
            if(scheme.equals("file://"))
            {
                String path = url.substring(7, url.length());
                String name = "";
                int read = 0;
                for(int j = 0; j < path.length(); j++)
                {
                    if(path.charAt(j) != '>')
                    {
                        name = name + path.charAt(j);
                    }
                }

                System.out.println("GNetOpenFile://" + name);
                InputStream inputstream = "o".getClass().getResourceAsStream("/" + name);
                backupData();
                // available() and one read may give less than the whole file
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                while((read = inputstream.read()) != -1)
                {
                    buffer.write(read);
                }
                data = buffer.toByteArray();
                inputstream.close();
                // dataLength must match data, because onDataLoaded decodes only that many bytes;
                // type 2 selects plain-text parsing.
                dataLength = data.length;
                onDataLoaded(true, 2);
            } else
            {
                fetchHttp(url);
            }
        }
        catch(IOException ioexception)
        {
            // An IOException here is only logged; no failure page is built.
            System.out.println("error:" + ioexception.getMessage());
        }
    }

    /**
     * Count of valid bytes in data: the whole array after a resource read, or the bytes counted by
     * fetchHttp.
     */
    private int dataLength;

    /**
     * While state is 5 the emoticon picker takes all input; otherwise the keys drive either the
     * open menu or the page.
     */
    public final void handleKeys()
    {
        if(state == 5)
        {
            // Select (0x50000 or 53) closes the picker, shows the input box again and appends the
            // chosen glyph; the row and column ranges keep the index within 0..19.
            if(MainCanvas.isPressed(0x50000) || MainCanvas.isPressed(53))
            {
                state = previousState;
                XMIDlet.display.setCurrent(inputBox);
                // Tile index is row * 5 + column, the same index paint uses to find a glyph in
                // this table. Example: row 2, column 3 gives 13, drawn from x = 260 in the strip.
                // A full box takes no more; insert would throw past its maximum size.
                if(inputBox.size() < inputBox.getMaxSize())
                {
                    inputBox.insert("\u2474\u2475\u2476\u2477\u2478\u2479\u247A\u247B\u247C\u247D\u247E\u247F\u2480\u2481\u2482\u2483\u2484\u2485\u2486\u2487\u3220\u3221\u3222\u3223\u3224".charAt(emoticonRow * 5 + emoticonColumn) + "", inputBox.getString().length());
                }
                return;
            }
            if(MainCanvas.isPressed(4096) || MainCanvas.isPressed(4))
            {
                emoticonRow--;
            }
            if(MainCanvas.isPressed(0x2000) || MainCanvas.isPressed(256))
            {
                emoticonRow++;
            }
            if(MainCanvas.isPressed(0x4000) || MainCanvas.isPressed(16))
            {
                emoticonColumn--;
            }
            if(MainCanvas.isPressed(0x8000) || MainCanvas.isPressed(64))
            {
                emoticonColumn++;
            }
            // Moves wrap round over five columns and four rows.
            if(emoticonColumn >= 5)
            {
                emoticonColumn = 0;
            }
            if(emoticonColumn < 0)
            {
                emoticonColumn = 4;
            }
            if(emoticonRow >= 4)
            {
                emoticonRow = 0;
            }
            if(emoticonRow < 0)
            {
                emoticonRow = 3;
            }
            return;
        }
        if(MainCanvas.isPressed(0x20000))
        {
            // During an HTTP read this key sets state 4 instead of toggling the menu.
            if(state == 2)
            {
                state = 4;
            } else
            {
                menuOpen = !menuOpen;
            }
        }
        if(!menuOpen)
        {
            if(MainCanvas.isPressed(0x50000))
            {
            if(links != null && links[selectedLine] != null)
            {
                String action = links[selectedLine].substring(0, 2);
                
                if(action.equals("0#"))
                {
                    // 0# loads the current url again, which is what the failure page's reload link
                    // does.
                    startLoading();
                } else
                if(action.equals("1#"))
                {
                    // 1# opens a 48-character input box; the submit command in commandAction later
                    // sends its text to the rest of this link.
                    inputBox = new TextBox("请输入内容", "", 48, TextField.ANY);
                    Command backCommand = new Command("返回", Command.OK, 1);
                    Command emoticonCommand = new Command("表情", Command.STOP, 1);
                    Command submitCommand = new Command("提交", Command.BACK, 1);
                    inputBox.addCommand(backCommand);
                    inputBox.addCommand(emoticonCommand);
                    inputBox.addCommand(submitCommand);
                    inputBox.setCommandListener(this);
                    XMIDlet.display.setCurrent(inputBox);
                } else
                if(action.equals("9#"))
                {
                    goHome();
                } else
                if(action.equals("8#"))
                {
                    popHistory();
                } else
                if(action.equals("7#"))
                {
                    // 7# passes the rest of the link to XMIDlet.instance.openUrl instead of
                    // loading it here.
                    XMIDlet.instance.openUrl(links[selectedLine].substring(2, links[selectedLine].length()));
                } else
                if(action.equals("6#"))
                {
                    // 6# makes the line plain for this rendering only; the stored page text still
                    // holds the link, so back or forward restores it.
                    links[selectedLine] = null;
                } else
                {
                    if(links[selectedLine].startsWith("file://"))
                    {
                        loadRawUrl(links[selectedLine]);
                    } else
                    {
                        loadUrl(links[selectedLine]);
                    }
                }
                
            }
            }
            
            // These four pairs scroll down, scroll up, go back in history and go forward; code 1
            // returns to the game scene, 2048 reloads the page shown and 1024 opens
            // AppConfig.supportUrl.
            if(MainCanvas.isHeld(0x2000) || MainCanvas.isPressed(256))
            {
                scrollDown();
            }
            if(MainCanvas.isHeld(4096) || MainCanvas.isPressed(4))
            {
                scrollUp();
            }
            if(MainCanvas.isHeld(0x4000) || MainCanvas.isPressed(16))
            {
                popHistory();
            }
            if(MainCanvas.isHeld(0x8000) || MainCanvas.isPressed(64))
            {
                goForward();
            }
            if(MainCanvas.isPressed(1))
            {
                goHome();
            }
            if(MainCanvas.isPressed(2048))
            {
                goBack();
            }
            if(MainCanvas.isPressed(1024))
            {
                XMIDlet.instance.openUrl(AppConfig.supportUrl);
            }
        } else
        {
            // With the menu open, up and down move the highlight with wrap-round, and select
            // closes the menu before running the item.
            if(MainCanvas.isPressed(0x2000) || MainCanvas.isPressed(256))
            {
                menuIndex++;
            }
            if(MainCanvas.isPressed(4096) || MainCanvas.isPressed(4))
            {
                menuIndex--;
            }
            if(menuIndex < 0)
            {
                menuIndex = 6;
            }
            if(menuIndex > 6)
            {
                menuIndex = 0;
            }
            if(MainCanvas.isPressed(0x50000))
            {
                menuOpen = false;
                switch(menuIndex)
                {
                case 0:
                    popHistory();
                    break;

                case 1:
                    goForward();
                    break;

                case 2:
                    scrollUp();
                    break;

                case 3:
                    scrollDown();
                    break;

                case 4:
                    goBack();
                    break;

                case 5:
                    XMIDlet.instance.openUrl(AppConfig.supportUrl);
                    break;

                case 6:
                    goHome();
                    break;
                }
            }
        }
    }

    /**
     * Steps back one entry by re-rendering its stored text and restoring its saved position; with
     * one entry or none it leaves through goHome. Example: historySize 3 shows entry 2, and this
     * call sets historySize 2 and renders entry 1, while historyTop stays 2 so goForward can
     * return.
     */
    private void popHistory()
    {
        int previous;
        if((previous = historySize - 1) > 0)
        {
            historySize--;
            if(historyTypes[--previous] == 1)
            {
                renderNumberedPage(historyContents[previous]);
            } else
            {
                renderPlainText(historyContents[previous]);
            }
            selectedLine = historyRows[previous];
            scrollOffset = historyOffsets[previous];
            return;
        } else
        {
            goHome();
            return;
        }
    }

    /**
     * The page starts with a row count and '#'; two characters are skipped, and the character at
     * index 2 acts as the separator before the first line, which is why parseLines gets separator
     * 0. Example: 2#\007a\007b\007 gives lines a and b.
     */
    private void renderNumberedPage(String page)
    {
        int count = Integer.parseInt(page.substring(0, page.indexOf("#")));
        // When the load came through fetchHttp, its catch turns this throw, a
        // NumberFormatException or a page without '#' into a load failure.
        if(count < 0 || count > countSeparators(page))
        {
            throw new IllegalArgumentException("row count " + count);
        }
        parseLines(page.substring(2, page.length()), 0, count);
    }

    /**
     * Counts '\007' characters; for example a\007b\007 gives 2.
     */
    private static int countSeparators(String text)
    {
        int n = 0;
        for(int k = text.indexOf('\007'); k != -1; k = text.indexOf('\007', k + 1))
        {
            n++;
        }
        return n;
    }

    /**
     * Converts newline-separated text into parseLines' form: each '\n' becomes '\007', '\r' is
     * dropped, and an appended '\n' terminates the last line. Example: a\r\nb gives a\007b\007
     * with count 2, and a trailing newline in the input adds one empty line.
     */
    private void renderPlainText(String plain)
    {
        int count = 0;
        String text = "";

        String source = plain + "\n";
        for(int k = 0; k < source.length(); k++)
        {
            System.out.print(source.charAt(k));
            if(source.charAt(k) == '\n')
            {
                count++;
                text = text + '\007';
            } else
            if(source.charAt(k) != '\r')
            {
                text = text + source.charAt(k);
            }
        }

        // no separator stands before the first line
        parseLines(text, -1, count);
    }

    // lines in text are separated by '\007'; separator is the position of the previous one, -1
    // for none
    private void parseLines(String text, int separator, int count)
    {
        // Resets the selection, scroll, recordHistory and requiredVip for the new page before the
        // loop may change the last two.
        selectedLine = 0;
        scrollOffset = 0;
        recordHistory = true;
        
        requiredVip = 0;
        lines = new String[count][1];
        links = new String[count];
        
        for(int k = 0; k < count; k++)
        {
            // Cuts away everything up to the previous separator; the next separator ends this
            // line, so each line needs one after it or substring throws.
            text = text.substring(separator + 1, text.length());
            separator = text.indexOf("\007");
            String line = text.substring(0, separator);
            // Rows are wrapped to width - 20 pixels; a line with a link is wrapped again below at
            // width - 15.
            lines[k] = MainCanvas.wrapText(line, width-20);
            
            int linkPos;
            // A tag counts only when text comes before it; the link runs from after <link= to the
            // last character of the line, which is dropped. Example: Next<link=list?p=2> gives the
            // text Next and the link list?p=2.
            if((linkPos = line.indexOf("<link=")) > 0)
            {
                links[k] = line.substring(linkPos + 6, line.length() - 1);
                line = line.substring(0, linkPos);
                lines[k] = MainCanvas.wrapText(line, width-15);
                
                if(links[k].equals("5#"))
                {
                    recordHistory = false;
                }
                
                if(links[k] != null && links[k].length() >= 2)
                {
                    String action = links[k].substring(0, 2);
                    
                    // 2#N sets the level needed for the next load to N and leaves the line without
                    // a link; when several such lines exist, the last one counts.
                    if(action.equals("2#"))
                    {
                        int level = Integer.parseInt(links[k].substring(2, links[k].length()));
                        links[k] = null;
                        requiredVip = level;
                    }
                }
                
            }
        }

    }

    /**
     * Parses the text as plain (type 2) or as a numbered page (any other type) and records it in
     * history unless it carried a 5# link; a failure builds a status page instead, and state ends
     * at 1 on every path.
     */
    private void onDataLoaded(boolean loaded, int type)
    {
        if(loaded)
        {
            String content = PakArchive.decodeUtf8(data, 0, dataLength);
            if(type == 2)
            {
                renderPlainText(content);
            } else
            {
                renderNumberedPage(content);
            }
            if(recordHistory)
            {
                // With a free slot, the page goes at historySize and becomes the last entry
                // goForward can reach.
                if(historySize <= 9)
                {
                    historyUrls[historySize] = url;
                    historyContents[historySize] = content;
                    historyTypes[historySize] = type;
                    historyRows[historySize] = selectedLine;
                    historyOffsets[historySize] = scrollOffset;
                    historySize++;
                    historyTop = historySize - 1;
                } else
                {
                    // With all ten slots used, the entries shift down one, dropping entry 0, and
                    // the page takes slot 9 while historySize stays 10.
                    for(int j = 0; j < 9; j++)
                    {
                        historyUrls[j] = historyUrls[j + 1];
                        historyContents[j] = historyContents[j + 1];
                        historyTypes[j] = historyTypes[j + 1];
                        historyRows[j] = historyRows[j + 1];
                        historyOffsets[j] = historyOffsets[j + 1];
                    }

                    historyUrls[historySize - 1] = url;
                    historyContents[historySize - 1] = content;
                    historyTypes[historySize - 1] = type;
                    historyRows[historySize - 1] = selectedLine;
                    historyOffsets[historySize - 1] = scrollOffset;
                }
            }
        } else
        {
            // loadAttempts is set to 0 only in the constructor, so only the first failure in this
            // object's life shows the loading page and retries at once; later failures show the
            // error page with its 0# reload link selected and a 9# link.
            loadAttempts++;
            if(loadAttempts == 1)
            {
                lines = new String[2][1];
                links = new String[2];
                lines[0][0] = "正在加载...";
                lines[1][0] = "【返回游戏】";
                links[1] = "9#";
                selectedLine = 0;
                scrollOffset = 0;
                startLoading();
                
            } else
            {
                lines = new String[3][1];
                links = new String[3];
                lines[0][0] = "加载失败！";
                lines[1][0] = "【重新加载】";
                lines[2][0] = "【返回游戏】";
                links[1] = "0#";
                links[2] = "9#";
                selectedLine = 1;
                scrollOffset = 0;
            }

        }
        state = 1;
    }

    private void backupData()
    {
        // With data null, the earlier backup is kept.
        if(data != null)
        {
            dataBackup = new byte[data.length];
            System.arraycopy(data, 0, dataBackup, 0, dataBackup.length);
        }
    }

    private void fetchHttp(String address) throws IOException
    {
        InputStream inputstream;
        backupData();

        // State 2 shows the loading banner and lets the menu key set state 4.
        state = 2;
        // The parameters go onto the local address only. Example: list?p=2 becomes
        // list?p=2&fid=33&spid=41&uid= followed by MainMenuScreen.userId.
        if(address.indexOf("?") > 0)
        {
            address = address + "&fid=" + forumId + "&spid=" + spId + "&uid=" + MainMenuScreen.userId;
        } else
        {
            address = address + "?fid=" + forumId + "&spid=" + spId + "&uid=" + MainMenuScreen.userId;
        }
        HttpConnection httpconnection = null;
        inputstream = null;
        int limit;
        int count = 0;
        int read;
        System.out.println(address);
        try
        {
            httpconnection = (HttpConnection)Connector.open(address, Connector.READ_WRITE);
            httpconnection.setRequestProperty("Connection", "Close");
            httpconnection.setRequestProperty("X-Online-Host", "portal.example");
            inputstream = httpconnection.openInputStream();
            // Content-Length caps the bytes read; when the server gives none (-1), only 1024 bytes
            // are kept. Example: a 3000-byte body without a length is cut to 1024 bytes.
            limit = (int)httpconnection.getLength();
            if(limit == -1)
            {
                limit = 1024;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            
            count = 0;
        	dataLength = 0;
        
        while((read = inputstream.read()) != -1){
        	// The response code is checked after each byte read, so a non-200 reply with a body
        	// becomes a failure; an empty body skips the loop and its code is not checked here.
        	if(httpconnection.getResponseCode() != 200){
        		inputstream.close();
        		httpconnection.close();
        		data = null;
        		System.gc();
        		onDataLoaded(false,1);
        		return;
        	}
        	dataLength++;
        	buffer.write(read);
        	count++;
        	if(count >= limit) break;
        }
        
        data = buffer.toByteArray();
        // Parse errors thrown from here reach the catch below, which reports the load as failed.
        onDataLoaded(true,1);
        
        }
        catch(Throwable throwable)
        {
            // Any throwable, including connection errors, ends in onDataLoaded's failure handling:
            // a single automatic retry or the error page.
            onDataLoaded(false, 1);
            throwable.printStackTrace();
        }
        finally{
            // Closes the stream and connection on every path, including the early return.
            if (inputstream != null)
                inputstream.close();
            if (httpconnection != null)
                httpconnection.close();
            System.gc();
        }
    }
}
