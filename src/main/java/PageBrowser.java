import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

/**
 * Thread that fetches text pages over HTTP or from bundled files and draws them with links, a
 * 10-entry history, a key menu and an emoticon picker. state is 0 when a load starts, 2 during
 * HTTP fetching, 1 after a result, 4 after leaving a mode, and 5 while the picker is open.
 */
public final class PageBrowser extends Thread
    implements CommandListener
{

    private String url;
    private PakArchive resources;
    private byte[] data;
    private byte[] dataBackup;
    public int requiredVip;
    int state;
    private int previousState;
    /**
     * lines[k] holds the wrapped rows of logical line k.
     */
    private String lines[][];
    /**
     * Parallel to lines; null for lines without a link.
     */
    String links[];
    private int historyTypes[] = new int[10];
    private String historyUrls[] = new String[10];
    private String historyContents[] = new String[10];
    private int historyRows[] = new int[10];
    private int historyOffsets[] = new int[10];
    private int historySize;
    private int historyTop;
    private int menuIndex;
    private String baseUrl;
    private int spId;
    private int forumId;
    private TextBox inputBox;
    private int loadAttempts;
    private int selectedLine;
    /**
     * Measured in wrapped rows from the top of the page.
     */
    private int scrollOffset;
    private static String menuLabels[] = {
        "4\u952E:\u540E \u9000", "6\u952E:\u524D \u8FDB", "2\u952E:\u4E0A \u7FFB", "8\u952E:\u4E0B \u7FFB", "*\u952E:\u5237 \u65B0", "#\u952E:\u5B98 \u7F51", "0\u952E:\u56DE\u6E38\u620F"
    };
    private Image barImage;
    private Image emoticonImage;
    private int originX;
    private int originY;
    private int width;
    private int height;
    private static Font font;
    private int lineHeight;
    private int visibleLines;
    private int emoticonColumn;
    private int emoticonRow;
    private int charWidth;
    private int charHeight;
    private boolean menuOpen;
    private boolean recordHistory;

    public PageBrowser(Font font1, int i, int j, int k, int l, String s, int i1)
    {
        baseUrl = "http://10.0.0.172/bbs/lite/";
        loadAttempts = 0;
        XMIDlet.frameInterval = 120;
        font = font1;
        originX = 0;
        originY = -18;
        width = k;
        height = l;
        // originY ends at 0. Subtracting 36 reserves an 18-pixel bar at the top and bottom.
        // Example: height 320 with font height 16 leaves 284, lineHeight 20 and 14 visible rows.
        originY += 18;
        height -= 36;
        forumId = 33;
        spId = 41;
        lineHeight = font.getHeight() + 4;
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
     * Example: row counts {2,3,1}, i = 4 gives line 1. If i exceeds the total, the total row count
     * is returned.
     */
    private int lineAt(int i)
    {
        int j = 0;
        for(int k = 0; k < lines.length; k++)
        {
            j += lines[k].length;
            if(j >= i)
            {
                return k;
            }
        }

        return j;
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // These labels must match the Command labels created for a '1#' link in handleKeys.
        if(command.getLabel().equals("\u8FD4\u56DE") && state == 5)
        {
            state = previousState;
        }
        if(command.getLabel().equals("\u63D0\u4EA4"))
        {
            // loadUrl passes ASCII unchanged, so the typed text's own query characters are
            // percent-encoded here; loadUrl encodes the rest of the whole string.
            String s = links[selectedLine].substring(2, links[selectedLine].length());
            String s1 = inputBox.getString();
            StringBuffer typed = new StringBuffer();
            for(int i = 0; i < s1.length(); i++)
            {
                if("%&=#+".indexOf(s1.charAt(i)) != -1)
                {
                    typed.append("%").append(Integer.toHexString(s1.charAt(i)));
                } else
                {
                    typed.append(s1.charAt(i));
                }
            }
            loadUrl(s + "&txt=" + typed);
        } else
        if(command.getLabel().equals("\u8868\u60C5"))
        {
            emoticonRow = 0;
            emoticonColumn = 0;
            previousState = state;
            state = 5;
        }
        // Returning to the canvas is also what lets the emoticon picker (state 5) be drawn and
        // driven by keys.
        XMIDlet.display.setCurrent(XMIDlet.gameScreen);
    }

    private void goForward()
    {
        // The entry at index historySize is the next one forward if it does not exceed historyTop.
        // It is restored from cached content with its saved selection and scroll.
        int i = historySize;
        if(i <= historyTop)
        {
            historySize++;
            if(historyTypes[i] == 1)
            {
                renderNumberedPage(historyContents[i]);
            } else
            {
                renderPlainText(historyContents[i]);
            }
            selectedLine = historyRows[i];
            scrollOffset = historyOffsets[i];
        }
    }

    private void scrollDown()
    {
        if(lines == null || selectedLine >= lines.length - 1)
        {
            return;
        }
        selectedLine++;
        // scrollOffset counts wrapped rows, not logical lines. The view advances by the selected
        // line's row count once that line reaches the line holding the first row below the view.
        if(selectedLine - lineAt(scrollOffset + visibleLines) >= 0)
        {
            scrollOffset += lines[selectedLine].length;
        }
        if(historySize > 0)
        {
            // Saves the position into the current history entry so popHistory and goForward can
            // restore it.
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

    public final void paint(Graphics g)
    {
        g.setColor(0xffffff);
        g.fillRect(originX, originY, width, height);
        int i = 0;
        int k = 0;
        int i1 = -1;
        int j1 = -1;
        if(lines != null)
        {
            for(int l = 0; l < lines.length; l++)
            {
                for(int k1 = 0; k1 < lines[l].length; k1++)
                {
                    if(i >= scrollOffset)
                    {
                        if(l == selectedLine)
                        {
                            if(k1 == 0)
                            {
                                j1 = k;
                            }
                            if(k1 == lines[l].length - 1)
                            {
                                i1 = k;
                            }
                            if(links[l] != null)
                            {
                                g.setColor(0xdb353a);
                                g.fillRect(0 + originX, 2 + originY + k * lineHeight - 1, width, lineHeight);
                                g.setColor(0xffffff);
                            } else
                            {
                                g.setColor(0);
                            }
                        } else
                        if(links[l] == null)
                        {
                            g.setColor(0);
                        } else
                        {
                            g.setColor(255);
                        }
                        if(lines[l][k1] != null)
                        {
                            String s = lines[l][k1];
                            int l1 = 5 + originX;
                            int i2 = 4 + originY + k * lineHeight;
                            int k2 = 0;
                            int l2 = i2;
                            int i3 = l1;
                            String s1 = s;
                            int k3 = k2;
                                int j4 = 0;
                                int j5 = 0;
                                for(j5 = 0; j5 < s1.length(); j5++)
                                {
                                // each of these glyphs stands for an emoticon tile in emoticonImage
                                if((j4 = "\u2474\u2475\u2476\u2477\u2478\u2479\u247A\u247B\u247C\u247D\u247E\u247F\u2480\u2481\u2482\u2483\u2484\u2485\u2486\u2487\u3220\u3221\u3222\u3223\u3224".indexOf(s1.charAt(j5) + "")) != -1)
                                {
                                    // Emoticons are 20x20 tiles in one horizontal strip, centred
                                    // in a character cell of charWidth by charHeight.
                                    ImageDrawer.drawRotated(g, emoticonImage, j4 * 20, 0, 20, 20, 0, i3 + k3 + (charWidth - 20) / 2, l2 + (charHeight - 20) / 2);
                                } else
                                {
                                    g.drawChar(s1.charAt(j5), i3 + k3, l2, 0);
                                }
                                k3 += font.charWidth(s1.charAt(j5));
                            }
                        }
                        if(++k >= visibleLines)
                        {
                            break;
                        }
                        if(k1 == lines[l].length - 1)
                        {
                            g.setColor(0xcccccc);
                            g.drawLine(originX + 2, 2 + originY + k * lineHeight - 1, (originX + width) - 4, 2 + originY + k * lineHeight - 1);
                        }
                    }
                    i++;
                }

                if(k >= visibleLines)
                {
                    break;
                }
            }

            // j1 stays -1 when the selected line's first row is scrolled above the view, so no
            // frame is drawn.
            if(j1 >= 0)
            {
                if(links[selectedLine] == null)
                {
                    g.setColor(0);
                    g.drawRect(originX + 1, 2 + originY + j1 * lineHeight, width - 3, (i1 - j1 + 1) * lineHeight);
                } else
                {
                    g.setColor(0);
                    if(i1 < j1)
                    {
                        // If the selected link's last row falls below the view, i1 was never set,
                        // and the frame is extended by the line's row count.
                        i1 = j1 + lines[selectedLine].length;
                    }
                    g.drawRect(originX, 2 + originY + j1 * lineHeight - 2, width - 1, (i1 - j1 + 1) * lineHeight + 2);
                    g.setColor(0xffffff);
                    g.drawRect(originX + 1, 2 + originY + j1 * lineHeight - 1, width - 3, (i1 - j1 + 1) * lineHeight);
                }
            }
        }
        if(state == 2)
        {
            g.setColor(0);
            g.fillRect(originX, (originY + height) - lineHeight - 4, width, lineHeight + 4);
            g.setColor(0xffff00);
            g.drawString("\u52A0\u8F7D\u4E2D...", originX + 10, (originY + height) - lineHeight - 2, 0);
        }
        
        // The clip is widened to cover the 18-pixel bars above and below the content area.
        g.setClip(originX, originY - 18, width, height + 36);
        ImageDrawer.drawRotated(g, barImage, 0, 0, 118, 18, 0, originX, originY - 18);
        // The middle tile repeats past the right edge, and the right cap drawn afterwards covers
        // the overflow. Example: width 240 gives 122 / 40 + 1 = 4 tiles, from x 118 to 278.
        for(int i2 = 0; i2 < (width - 118 ) / 40 + 1 ; i2++)
        {
        	ImageDrawer.drawRotated(g, barImage, 118, 0, 40, 18, 0, originX + 118 + i2 * 40, originY - 18);
        }
        ImageDrawer.drawRotated(g, barImage, 158, 0, 50, 18, 0, originX + width - 50, originY - 18);
        if (MainCanvas.deviceType != 3) {
            ImageDrawer.drawRotated(g, barImage, 208, 0, 27, 18, 0, originX, originY + height);
        }else{
            ImageDrawer.drawRotated(g, barImage, 279, 0, 27, 18, 0, originX, originY + height);
        }
        
        for(int i2 = 0; i2 < (width - 27) / 40 + 1; i2++)
        {
            ImageDrawer.drawRotated(g, barImage, 236, 0, 40, 18, 0, originX + 27 + i2 * 40, originY + height);
        }
        if (MainCanvas.deviceType != 3) {
            ImageDrawer.drawRotated(g, barImage, 279, 0, 27, 18, 0, originX + width - 27, originY + height);
        }else{
            ImageDrawer.drawRotated(g, barImage, 208, 0, 27, 18, 0, originX + width - 27, originY + height);
        }
        if(menuOpen)
        {
            int j3 = (font.getHeight() + 4) * 7;
            int i4 = font.charWidth('\u5BBD') * 6;
            g.setColor(0);
            g.drawRect(originX + width - i4, originY + height - j3, i4 - 1, j3 - 1);
            g.drawRect((originX + width) - i4 - 1, (originY + height) - j3 - 1, i4 + 1, j3 + 1);
            g.setColor(0xffffff);
            g.fillRect(originX + width - i4 + 1, originY + height - j3 + 1, i4 - 2, j3 - 2);
            g.setColor(0);
            for(int k4 = 0; k4 < 7; k4++)
            {
                if(menuIndex == k4)
                {
                	g.setColor(0xdb353a);
                    g.fillRect(originX + width - i4 + 2, ((originY + height) - j3) + k4 * (font.getHeight() + 4) + 1, i4 - 4, font.getHeight() + 2);
                }
                g.setColor(0);
                g.drawString(menuLabels[k4], (originX + width) - i4 + 5, ((originY + height) - j3) + k4 * (font.getHeight() + 4) + 2, 0);
            }

        }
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

    private boolean checkVipAccess()
    {
        // The gate replaces the page with a notice and a single '8#' back link, and no load
        // starts.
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

    public final void loadUrl(String s)
    {
        loadResources();
        if(checkVipAccess())
        {
            url = baseUrl + encodeUrl(s);
            startLoading();
        }
    }

    public final void loadRawUrl(String s)
    {
        loadResources();
        if(checkVipAccess())
        {
            url = s;
            startLoading();
        }
    }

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

    private void goBack()
    {
        if(historySize > 0)
        {
            // Decrementing first makes the re-fetched current page get recorded again in its own
            // slot.
            historySize--;
            url = historyUrls[historySize];
            startLoading();
        }
    }

    private void goHome()
    {
        resetHistory();
        // Images and the archive are dropped here and reloaded by loadResources on the next load.
        barImage = null;
        emoticonImage = null;
        resources = null;
        System.gc();
        state = 4;
        MainCanvas.requestScene(2, "");
    }

    private void startLoading()
    {
        state = 0;
        (new Thread(this)).start();
    }

    private static String encodeUrl(String s)
    {
        char ac[] = new char[s.length()];
        s.getChars(0, s.length(), ac, 0);
        StringBuffer stringbuffer = new StringBuffer();
        // Encoding stops at the first NUL character.
        for(int i = 0; i < ac.length && ac[i] != 0; i++)
        {
            char c;
            // Spaces become '_', and other ASCII, including '?', '&' and '=', passes unchanged so
            // query strings survive. Anything else is percent-encoded as UTF-8 with lowercase hex.
            // Example: U+4E2D gives %e4%b8%ad. Every encoded byte is at least 0x80, so toHexString
            // always yields two digits.
            if((c = ac[i]) < '\200')
            {
                if(c == ' ')
                {
                    stringbuffer.append("_");
                } else
                {
                    stringbuffer.append(ac[i]);
                }
            } else
            if(c < '\u0800')
            {
                stringbuffer.append("%").append(Integer.toHexString(c >> 6 & 0x1f | 0xc0));
                stringbuffer.append("%").append(Integer.toHexString(c & 0x3f | 0x80));
            } else
            if(c < 0x10000)
            {
                stringbuffer.append("%").append(Integer.toHexString(c >> 12 & 0xf | 0xe0));
                stringbuffer.append("%").append(Integer.toHexString(c >> 6 & 0x3f | 0x80));
                stringbuffer.append("%").append(Integer.toHexString(c & 0x3f | 0x80));
            } else
            if(c < 0x200000)
            {
                stringbuffer.append("%").append(Integer.toHexString(c >> 18 & 7 | 0xf8));
                stringbuffer.append("%").append(Integer.toHexString(c >> 12 & 0x3f | 0x80));
                stringbuffer.append("%").append(Integer.toHexString(c >> 6 & 0x3f | 0x80));
                stringbuffer.append("%").append(Integer.toHexString(c & 0x3f | 0x80));
            }
        }

        return stringbuffer.toString();
    }

    public final void run()
    {
        try
        {
            String s = url.substring(0, 7);
            System.out.println("Gnet:" + s);
            if(s.equals("file://"))
            {
                String s1 = url.substring(7, url.length());
                String s2 = "";
                int i = 0;
                for(int j = 0; j < s1.length(); j++)
                {
                    if(s1.charAt(j) != '>')
                    {
                        s2 = s2 + s1.charAt(j);
                    }
                }

                System.out.println("GNetOpenFile://" + s2);
                InputStream inputstream = "o".getClass().getResourceAsStream("/" + s2);
                backupData();
                // available() and one read may give less than the whole file
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                while((i = inputstream.read()) != -1)
                {
                    buffer.write(i);
                }
                data = buffer.toByteArray();
                inputstream.close();
                dataLength = data.length;
                onDataLoaded(true, 2);
            } else
            {
                fetchHttp(url);
            }
        }
        catch(IOException ioexception)
        {
            System.out.println("error:" + ioexception.getMessage());
        }
    }

    private int dataLength;

    public final void handleKeys()
    {
        if(state == 5)
        {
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
            // The picker cursor wraps within 5 columns and 4 rows.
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
        // The same key hides the loading banner while a fetch is in progress and toggles the menu
        // otherwise.
        if(MainCanvas.isPressed(0x20000))
        {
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
            String s4;
            if(links != null && links[selectedLine] != null)
            {
                // The first two characters of a link select the action. '0#' reloads url. '1#'
                // opens a text box whose submit target is the rest of the link. '9#' goes home,
                // '8#' steps back, '7#' opens the rest externally, and '6#' turns the line into
                // plain text.
                String s = links[selectedLine].substring(0, 2);
                
                if(s.equals("0#"))
                {
                    startLoading();
                } else
                if(s.equals("1#"))
                {
                    inputBox = new TextBox("请输入内容", "", 48, 0);
                    Command command = new Command("返回", 4, 1);
                    Command command1 = new Command("表情", 8, 1);
                    Command command2 = new Command("提交", 2, 1);
                    inputBox.addCommand(command);
                    inputBox.addCommand(command1);
                    inputBox.addCommand(command2);
                    inputBox.setCommandListener((PageBrowser)this);
                    XMIDlet.display.setCurrent((Displayable)inputBox);
                } else
                if(s.equals("9#"))
                {
                    goHome();
                } else
                if(s.equals("8#"))
                {
                    popHistory();
                } else
                if(s.equals("7#"))
                {
                    XMIDlet.instance.openUrl(links[selectedLine].substring(2, links[selectedLine].length()));
                } else
                if(s.equals("6#"))
                {
                    String s3 = links[selectedLine].substring(2, links[selectedLine].length());
                    
                    links[selectedLine] = null;
                } else
                {
                    s4 = links[selectedLine];
                    if(s4.startsWith("file://"))
                    {
                        loadRawUrl(links[selectedLine]);
                    } else
                    {
                        loadUrl(links[selectedLine]);
                    }
                }
                
            }
            }
            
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
                // Case numbers follow the order of menuLabels.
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

    private void popHistory()
    {
        int i;
        // Needs at least two entries, because the current page is historySize - 1 and the previous
        // one is historySize - 2. Example: historySize 3 shows entry 1 and leaves historySize at
        // 2. The page comes from cached content and url is not changed.
        if((i = historySize - 1) > 0)
        {
            historySize--;
            if(historyTypes[--i] == 1)
            {
                renderNumberedPage(historyContents[i]);
            } else
            {
                renderPlainText(historyContents[i]);
            }
            selectedLine = historyRows[i];
            scrollOffset = historyOffsets[i];
            return;
        } else
        {
            goHome();
            return;
        }
    }

    private void renderNumberedPage(String s)
    {
        // The header is the line count followed by '#'; substring(2) skips exactly two characters,
        // so the count must be one digit. The separator count includes the one right after the
        // header. Example: '2#\007ab\007cd\007' passes the check (2 <= 3) and yields 'ab' and
        // 'cd'.
        int i = Integer.parseInt(s.substring(0, s.indexOf("#")));
        if(i < 0 || i > countSeparators(s))
        {
            throw new IllegalArgumentException("row count " + i);
        }
        int j = 0;
        parseLines(s.substring(2, s.length()), j, i);
    }

    private static int countSeparators(String s)
    {
        int n = 0;
        for(int k = s.indexOf('\007'); k != -1; k = s.indexOf('\007', k + 1))
        {
            n++;
        }
        return n;
    }

    private void renderPlainText(String s)
    {
        int i = 0;
        String s1 = "";

        String s2 = s + "\n";
        // no separator stands before the first line
        int j = -1;
        for(int k = 0; k < s2.length(); k++)
        {
            System.out.print(s2.charAt(k));
            if(s2.charAt(k) == '\n')
            {
                i++;
                s1 = s1 + '\007';
            } else
            if(s2.charAt(k) != '\r')
            {
                s1 = s1 + s2.charAt(k);
            }
        }

        parseLines(s1, j, i);
    }

    // lines in s are separated by '\007'; i is the position of the previous separator, -1 for
    // none
    private void parseLines(String s, int i, int j)
    {
        selectedLine = 0;
        scrollOffset = 0;
        recordHistory = true;
        
        // requiredVip is reset on every parse, so a VIP gate only applies to loads started while
        // the declaring page is shown.
        requiredVip = 0;
        lines = new String[j][1];
        links = new String[j];
        
        for(int k = 0; k < j; k++)
        {
            s = s.substring(i + 1, s.length());
            i = s.indexOf("\007");
            String s2 = s.substring(0, i);
            lines[k] = MainCanvas.wrapText(s2, width-20);
            
            int linkPos;
            // A link is written as 'text<link=TARGET>' at the end of a line. The target runs from
            // after '<link=' up to, but not including, the last character. A tag at position 0 is
            // not treated as a link. Link lines are rewrapped without the tag at width - 15
            // instead of width - 20.
            if((linkPos = s2.indexOf("<link=")) > 0)
            {
                links[k] = s2.substring(linkPos + 6, s2.length() - 1);
                s2 = s2.substring(0, linkPos);
                lines[k] = MainCanvas.wrapText(s2, width-15);
                
                // A page holding a '5#' link is not recorded in history.
                if(links[k].equals("5#"))
                {
                    recordHistory = false;
                }
                
                if(links[k] != null && links[k].length() >= 2)
                {
                    String s1 = links[k].substring(0, 2);
                    
                    // '2#N' sets the VIP level required by the next load from this page and leaves
                    // the line without a link. parseInt throws if N is not numeric.
                    if(s1.equals("2#"))
                    {
                        String s3 = links[k].substring(2, links[k].length());
                        int l = Integer.parseInt(s3);
                        links[k] = null;
                        requiredVip = l;
                    }
                }
                
            }
        }

    }

    private void onDataLoaded(boolean flag, int i)
    {
        if(flag)
        {
            String s = PakArchive.decodeUtf8(data, 0, dataLength);
            if(i == 2)
            {
                renderPlainText(s);
            } else
            {
                renderNumberedPage(s);
            }
            if(recordHistory)
            {
                // History holds 10 entries. Index historySize - 1 is the current page, and
                // historyTop is the last recorded index.
                if(historySize <= 9)
                {
                    historyUrls[historySize] = url;
                    historyContents[historySize] = s;
                    historyTypes[historySize] = i;
                    historyRows[historySize] = selectedLine;
                    historyOffsets[historySize] = scrollOffset;
                    historySize++;
                    // Recording a page discards any forward entries left behind by popHistory.
                    historyTop = historySize - 1;
                } else
                {
                    // When the history is full, the oldest entry is dropped and the new page takes
                    // slot 9. historyTop is already 9 here.
                    for(int j = 0; j < 9; j++)
                    {
                        historyUrls[j] = historyUrls[j + 1];
                        historyContents[j] = historyContents[j + 1];
                        historyTypes[j] = historyTypes[j + 1];
                        historyRows[j] = historyRows[j + 1];
                        historyOffsets[j] = historyOffsets[j + 1];
                    }

                    historyUrls[historySize - 1] = url;
                    historyContents[historySize - 1] = s;
                    historyTypes[historySize - 1] = i;
                    historyRows[historySize - 1] = selectedLine;
                    historyOffsets[historySize - 1] = scrollOffset;
                }
            }
        } else
        {
            // loadAttempts is never reset, so only the first failure this object sees retries
            // automatically. Every later failure shows the reload ('0#') and home ('9#') page with
            // reload selected.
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
        // Set after both success and failure, so any loading banner (state 2) disappears.
        state = 1;
    }

    private void backupData()
    {
        if(data != null)
        {
            dataBackup = new byte[data.length];
            System.arraycopy(data, 0, dataBackup, 0, dataBackup.length);
        }
    }

    private void fetchHttp(String s) throws IOException
    {
        InputStream inputstream;
        backupData();

        state = 2;
        // Appends the fid/spid/uid parameters with '&' if a query is already present, otherwise
        // with '?'.
        if(s.indexOf("?") > 0)
        {
            s = s + "&fid=" + forumId + "&spid=" + spId + "&uid=" + MainMenuScreen.userId;
        } else
        {
            s = s + "?fid=" + forumId + "&spid=" + spId + "&uid=" + MainMenuScreen.userId;
        }
        HttpConnection httpconnection = null;
        inputstream = null;
        int i;
        int j = 0;
        int read;
        System.out.println(s);
        try
        {
            // Mode 3 is Connector.READ_WRITE.
            httpconnection = (HttpConnection)Connector.open(s, 3);
            httpconnection.setRequestProperty("Connection", "Close");
            // X-Online-Host tells a WAP gateway which host the request is meant for.
            httpconnection.setRequestProperty("X-Online-Host", "portal.example");
            inputstream = ((InputConnection)httpconnection).openInputStream();
            // With an unknown length, at most 1024 bytes are kept. Otherwise reading stops at the
            // declared length.
            i = (int)((ContentConnection)httpconnection).getLength();
            if(i == -1)
            {
                i = 1024;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            
            j = 0;
        	dataLength = 0;
        
        while((read = inputstream.read()) != -1){
        	// The status is checked only once a byte has arrived. A non-200 reply takes the same
        	// failure path as an exception.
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
        	j++;
        	if(j >= i) break;
        }
        
        data = buffer.toByteArray();
        onDataLoaded(true,1);
        
        }
        catch(Throwable throwable)
        {
            onDataLoaded(false, 1);
            throwable.printStackTrace();
        }
        finally{
            if (inputstream != null)
                inputstream.close();
            if (httpconnection != null)
                httpconnection.close();
            System.gc();
        }
    }
}
