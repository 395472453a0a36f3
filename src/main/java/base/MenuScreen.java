/*
 * Draws the menu screens of a 128×160 game display and tracks their cursor and scroll state. The
 * screens are a main menu of up to eight items, an options panel, scrollable help, about, order
 * and SMS texts, an exit prompt and a "more games" page. The constructor loads and pre-wraps every
 * text into line vectors once. The caller sets screenMode and calls draw, or calls drawOrder and
 * drawSms directly. moveUp and moveDown keep a selection among enabled items inside a four-row
 * window, and getSelectedIndex turns it back into a raw item index. Each text screen stores
 * totalLines and visibleLines as it draws, so scroll always works on the text screen drawn most
 * recently.
 */
package base;

import game.GameCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

    /**
     * One flag per gameMenuItems entry. A cleared flag hides that item from drawing, from
     * navigation and from getSelectedIndex.
     */
    private boolean[] itemEnabled;
    /**
     * Counts enabled items only, not raw array positions. For example, with item 2 disabled,
     * selectedIndex 2 means raw item 3. getSelectedIndex does this translation.
     */
    public int selectedIndex = 0;
    /**
     * Row of the options panel that gets the highlight frame, expected in 0..3. It is set from
     * outside and is read only by drawOptionsMenu to place the frame.
     */
    public int optionIndex = 0;
    /**
     * Cached number of true flags, kept in step by setItemEnabled. The starting 8 matches the
     * all-true array the constructor builds. moveUp and moveDown wrap around on this value.
     */
    private int enabledCount = 8;
    /**
     * Chooses what draw renders: 0 main menu, 1 help, 2 exit prompt, 3 about, 4 options, 5 more
     * games. Any other value draws nothing.
     */
    public int screenMode = 0;
    /**
     * Bold small system font. The extra-games lines and the site URL are drawn with
     * Graphics.drawString in this font, so wrapLinesWithFont measures with it too.
     */
    public Font font;
    private int borderColor;
    private int fillColor;
    private int highlightColor;

    /**
     * Soft-key labels. Index 0 is the left label; drawSoftKeys picks index 1 or 2 for the right
     * side.
     */
    private String[] mainMenuItems = {"Выбрать", "Назад", "Выход"};
    private String[] buyMenuItems = {"Купить", "Назад"};
    private String[] confirmLabels = {"Да", "Нет"};
    /**
     * Positions match itemEnabled. The constructor always disables entry 2, and disables entry 6
     * when no site URL is given.
     */
    private String[] gameMenuItems = {"Продолжить", "Новая игра", "Купить",
        "Настройки", "Помощь", "О программе", "Еще игры", "Выход"};
    /**
     * On/off pairs for four settings. The even index is shown when the setting is on and the odd
     * index when it is off.
     */
    private String[] optionLabels = {"вибра [вкл]", "вибра [выкл]", "музыка [вкл]", "музыка [выкл]",
        "звук [вкл]", "звук [выкл]", "подсказка [вкл]", "подсказка [выкл]"};
    private Vector helpLines;
    private String helpText;
    private Vector aboutLines;
    /**
     * Text screens centre lines that start with '#' and drop that character; other lines start at
     * x 11. The blank rows hold a single space, so after wrapping each line still has a first
     * character for the '#' test.
     */
    private String aboutText = "#Ниндзя и Дракон\n#Версия 1.0.0\n \n \n \n#Разработчик:\n#Студия Север\n \n#(с) 2007";
    private Vector orderLines;
    private String orderIntro = "Чтобы купить данную игру, нажмите на кнопку Купить. ";
    private String orderBody = "\n Через некоторое время Вам придет ссылка, по которой Вы сможете "
            + "закачать игру в свой телефон.";
    private Vector smsLines;
    private String smsErrorText = "Произошла ошибка при отправке заказа.\n Для заказа игры отправте смс на номер ";
    private String smsNumberSeparator = " с текстом ";
    private Vector extraGameLines;
    private String exitQuestion = "Выйти из игры?";
    private String siteUrl;
    /**
     * Highlighted row inside the four-row visible window of the main menu, 0 to 3.
     */
    private int cursorRow = 0; 
    /**
     * Number of enabled items scrolled above the window. drawMainMenu skips this many enabled
     * items before it starts drawing.
     */
    private int cursorWindowOffset = 0; 

    /**
     * Index of the first text line shown on the scrollable screens. scroll keeps it between 0 and
     * totalLines - visibleLines.
     */
    public int scrollPos = 0;
    private int scrollBarWidth = 3;
    /**
     * Thumb height in pixels. The thumb can travel the scroll area height minus this value plus
     * one.
     */
    private int scrollThumbHeight = 5;
    /**
     * Line count of the text screen drawn last, which may include appended extra-games lines.
     * scroll reads it.
     */
    private int totalLines;
    /**
     * Number of text rows that fit in the scroll area. Each draw of a text screen recomputes it
     * from the font height.
     */
    private int visibleLines;

    /**
     * Loads the help text from the "/res/nh" resource and wraps every fixed text into line
     * vectors. Each step sits in its own try block, so a failure leaves that vector empty instead
     * of aborting construction. A null helpText or extraGames makes the wrap throw inside its try,
     * which leaves the matching vector empty.
     */
    public MenuScreen(String extraGames, String smsNumber, String smsText, String siteUrl) {

        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

        borderColor = 0xFFF200;
        fillColor = 0x000000;
        highlightColor = 0xFFFF00;

        itemEnabled = new boolean[8];
        for (int i = 0; i < itemEnabled.length; i++) {
            itemEnabled[i] = true;
        }

        try {
            helpText = ResourceLoader.getUTFstring("/res/nh", 2);
        } catch (Exception e) {
            System.out.println("Exception durion getting text for helpMessage : " + e.toString());
        }

        helpLines = new Vector();
        try {
            helpLines = wrapLines(helpText);
        } catch (Exception e) {
            System.out.println("Exception durion separation text for helpText");
        }

        aboutLines = new Vector();
        try {
            aboutLines = wrapLines(aboutText);
        } catch (Exception e) {
            System.out.println("Exception durion separation text for aboutText");
        }

        orderLines = new Vector();
        String orderText = orderIntro.concat(orderBody);
        try {
            orderLines = wrapLines(orderText);
        } catch (Exception e) {
            System.out.println("Exception durion separation text for orderText");
        }

        smsLines = new Vector();
        // String.valueOf turns a null argument into the text "null". The message is built as the
        // error text, then smsText, then the separator, then smsNumber.
        String sms_message = smsErrorText.concat(String.valueOf(smsText)).concat(smsNumberSeparator).concat(String.valueOf(smsNumber));
        try {
            smsLines = wrapLines(sms_message);
        } catch (Exception e) {
        }

        extraGameLines = new Vector();
        try {
            // Uses the font-based wrapper because these lines are later drawn with font rather
            // than through TextDraw.
            extraGameLines = wrapLinesWithFont(extraGames);
        } catch (Exception e) {
        }

        // Disables item 2 on every construction. Item 6 is disabled when siteUrl is null;
        // otherwise the URL is kept for drawMoreGames. Each call recounts enabledCount, here
        // giving 7 or 6.
        setItemEnabled(2, false);
        if (siteUrl == null) {
            setItemEnabled(6, false);
        } else {
            this.siteUrl = siteUrl;
        }

    }

    /**
     * Recounts all eight flags after every change, so enabledCount always matches the array and
     * calling twice with the same value is harmless. An index outside 0..7 throws
     * ArrayIndexOutOfBoundsException. The cursor fields are not touched, so resetCursor is what
     * brings selectedIndex back to 0 after the count changes.
     */
    public final void setItemEnabled(int index,
            boolean enabled) {
        itemEnabled[index] = enabled;

        int count = 0;
        for (int i = 0; i < 8; i++) {
            if (itemEnabled[i]) {
                count++;
            }
        }
        enabledCount = count;
    }

    /**
     * Draws the two answer labels on the bottom row: the first left-aligned at x 0 and the second
     * right-aligned against the 128-pixel width.
     */
    private void drawConfirmButtons(Graphics g) {

        TextDraw.drawText(g, confirmLabels[0], 0, 160 - TextDraw.getFontHeight());
        TextDraw.drawText(g, confirmLabels[1],
                128 - TextDraw.stringWidth(confirmLabels[1]),
                160 - TextDraw.getFontHeight());
    }

    /**
     * drawSelect adds the left "select" label. backAsExit picks the exit label (index 2) instead
     * of back (index 1) for the right side.
     */
    private void drawSoftKeys(Graphics g,
            boolean drawSelect, boolean backAsExit) {
        if (drawSelect) {
            TextDraw.drawText(g, mainMenuItems[0], 0, 160 - TextDraw.getFontHeight());
        }

        if (backAsExit) {
            TextDraw.drawText(g, mainMenuItems[2],
                    128 - TextDraw.stringWidth(mainMenuItems[2]),
                    160 - TextDraw.getFontHeight());
        } else {
            TextDraw.drawText(g, mainMenuItems[1],
                    128 - TextDraw.stringWidth(mainMenuItems[1]),
                    160 - TextDraw.getFontHeight());
        }
    }

    /**
     * A null label skips that side, so a screen can show only one soft key.
     */
    private static void drawSoftKeyLabels(Graphics g,
            String left, String right) {

        if (left != null) {
            TextDraw.drawText(g, left, 0, 160 - TextDraw.getFontHeight());
        }
        if (right != null) {
            TextDraw.drawText(g, right,
                    128 - TextDraw.stringWidth(right),
                    160 - TextDraw.getFontHeight());
        }
    }

    /**
     * Dispatches on screenMode. The order and SMS screens are not reached from here; the caller
     * invokes them directly.
     */
    public final void draw(Graphics g) {
        switch (screenMode) {
            case 0:
                drawMainMenu(g);
                return;

            case 1:
                drawHelp(g);
                return;

            case 2:
                drawExitConfirm(g);
                return;

            case 3:
                drawAbout(g);
                return;

            case 4:
                drawOptionsMenu(g);
                return;

            case 5:
                drawMoreGames(g);
                return;
        }
    }

    /**
     * Moves up one enabled item. When the highlight is already on row 0, the window scrolls
     * instead. Wrapping past the top puts the selection on the last enabled item, in row 3.
     * Example with six enabled items: from selectedIndex 0 the offset first drops to -1, then the
     * wrap sets selectedIndex 5, cursorRow 3 and offset 6-1-3 = 2, so the window shows enabled
     * items 2 to 5.
     */
    public final void moveUp() {
        if (cursorRow > 0) {
            cursorRow--;
        } else {
            cursorWindowOffset--;
        }
        selectedIndex--;
        if (selectedIndex < 0) {
            selectedIndex = enabledCount - 1;

            cursorRow = 3;
            cursorWindowOffset = (enabledCount - 1 - 3);
        }
    }

    /**
     * Moves down one enabled item. The row advances until row 3, after which the window offset
     * grows instead. Going past the last enabled item resets the selection, row and offset to 0.
     */
    public final void moveDown() {
        if (cursorRow < 3) {
            cursorRow++;
        } else {
            cursorWindowOffset++;
        }
        selectedIndex++;
        if (selectedIndex >= enabledCount) {
            selectedIndex = 0;
            cursorRow = 0;
            cursorWindowOffset = 0;
        }
    }

    /**
     * Puts the selection on the first enabled item, with the window scrolled to the top.
     */
    public final void resetCursor() {
        selectedIndex = 0;
        cursorRow = 0;
        cursorWindowOffset = 0;
    }

    /**
     * Walks the flags, counting only enabled entries, and returns the raw index where the count
     * equals selectedIndex. Example: items 2 and 6 disabled and selectedIndex 4 give raw index 5.
     * If selectedIndex is not below the number of enabled items, it returns 0.
     */
    public final int getSelectedIndex() {

        int visibleCount = 0;
        for (int i = 0; i < 8; i++) {
            if (itemEnabled[i]) {
                if (visibleCount == selectedIndex) {
                    return i;
                }
                visibleCount++;
            }
        }
        return 0;
    }

    /**
     * Draws the main menu as a framed box of four rows, each one font height plus 3 pixels, plus 6
     * pixels of padding. The box is centred in the space between the logo block (logo height + 5)
     * and the bottom soft-key line. Example: a 40-pixel logo, 12-pixel font and 10-pixel TextDraw
     * height give boxHeight 58 and boxY (160-45-12)/2 - 29 + 45 = 67.
     */
    private void drawMainMenu(Graphics g) {
        int boxWidth = 100;
        int boxHeight = 4 * (TextDraw.getFontHeight() + 3) + 6;
        int boxX = 64 - boxWidth / 2;


        int boxY = (160 - (GameCanvas.logoImage.getHeight() + 2 + 3) - font.getHeight()) / 2
                - boxHeight / 2 + (GameCanvas.logoImage.getHeight() + 2 + 3);
        // Рисуем рамку
        g.setColor(fillColor);
        // The black fill starts one pixel outside the frame and reaches two pixels past it on the
        // right and bottom, so nothing behind shows through the frame.
        g.fillRect(boxX - 1, boxY - 1, boxWidth + 3, boxHeight + 3);

        g.setColor(borderColor);
        g.drawRect(boxX, boxY, boxWidth, boxHeight);

        // рисуем текст
        g.setColor(0xFFFFFF);
        int textWidth;

        // Найдем первый видимый элемент
        int visibleCount = 0;
        int firstVisibleIndex = 0;
        boolean searching = true;

        // Finds the raw index where the window starts by passing cursorWindowOffset enabled items.
        // Example: with offset 2 and items 0 and 1 enabled, the loop stops at raw index 2. If that
        // index is disabled, the drawing loop below skips it.
        while (searching) {
            if (visibleCount == cursorWindowOffset) {
                searching = false;
            } else {
                if (itemEnabled[firstVisibleIndex]) {
                    visibleCount++;
                }
                firstVisibleIndex++;
            }
        }
        int startItemIndex = firstVisibleIndex;
        int displayedItems = 0;
        // Draws enabled items from the start index until four are on screen, each centred on x 64.
        // This relies on at least four enabled items existing from the start index on; otherwise
        // the index runs past the eight-entry arrays.
        for (int i = 0; displayedItems < 4; i++) {
            if (itemEnabled[startItemIndex + i]) {
                textWidth = TextDraw.stringWidth(gameMenuItems[startItemIndex + i]);
                TextDraw.drawText(g, gameMenuItems[startItemIndex + i], 64 - (textWidth >> 1), boxY
                        + 6 + displayedItems * (TextDraw.getFontHeight() + 3));
                displayedItems++;
            }
        }

        // Frames the highlighted row and adds 3-pixel corner ticks inset about 5 pixels from each
        // corner of that frame. Every offset is relative to cursorRow times the row height.
        g.setColor(borderColor);
        // Рамка вокруг выбранного пункта
        g.drawRect(boxX + 3, boxY + 3 + cursorRow * (TextDraw.getFontHeight() + 3),
                boxWidth - 6, TextDraw.getFontHeight() + 3);
        // левый верхний угол
        g.drawLine(boxX + 5, boxY + 5 + cursorRow * (TextDraw.getFontHeight() + 3), boxX
                + 5 + 3, boxY + 5 + cursorRow * (TextDraw.getFontHeight() + 3));
        g.drawLine(boxX + 5, boxY + 5 + cursorRow * (TextDraw.getFontHeight() + 3), boxX
                + 5, boxY + 5 + 3 + cursorRow * (TextDraw.getFontHeight() + 3));
        // левый нижний угол
        g.drawLine(boxX + 5, boxY + 1 + (cursorRow + 1) * (TextDraw.getFontHeight() + 3),
                boxX + 5 + 3, boxY + 1 + (cursorRow + 1) * (TextDraw.getFontHeight() + 3));
        g.drawLine(boxX + 5, boxY + 1 + (cursorRow + 1) * (TextDraw.getFontHeight() + 3),
                boxX + 5, boxY + 1 - 3 + (cursorRow + 1) * (TextDraw.getFontHeight() + 3));
        // правый верхний угол
        g.drawLine(boxX + boxWidth - 8, boxY + 5 + cursorRow * (TextDraw.getFontHeight() + 3),
                boxX + boxWidth - 8 + 3, boxY + 5 + cursorRow * (TextDraw.getFontHeight() + 3));
        g.drawLine(boxX + boxWidth - 8 + 3, boxY + 5 + cursorRow * (TextDraw.getFontHeight() + 3),
                boxX + boxWidth - 8 + 3, boxY + 5 + 3 + cursorRow * (TextDraw.getFontHeight() + 3));
        // правый нижний угол
        g.drawLine(boxX + boxWidth - 8, boxY + 1 + (cursorRow + 1) * (TextDraw.getFontHeight() + 3),
                boxX + boxWidth - 8 + 3, boxY + 1 + (cursorRow + 1) * (TextDraw.getFontHeight() + 3));
        g.drawLine(boxX + boxWidth - 8 + 3, boxY + 1 + (cursorRow + 1) * (TextDraw.getFontHeight() + 3),
                boxX + boxWidth - 8 + 3, boxY + 1 - 3 + (cursorRow + 1) * (TextDraw.getFontHeight() + 3));

        // The main menu shows "select" on the left and "exit" on the right.
        drawSoftKeys(g, true, true);


    }

    /**
     * Uses the same box geometry as the main menu, with four fixed rows. Each row shows the on or
     * off label, chosen by the current flags in MidiPlayer and GameCanvas.
     */
    private void drawOptionsMenu(Graphics g) {
        int boxWidth = 100;
        int boxHeight = 4 * (TextDraw.getFontHeight() + 3) + 6;
        int boxX = 64 - boxWidth / 2;
        int TOP_TEXT_Y = 3;
        int boxY = (160 - (GameCanvas.logoImage.getHeight() + 2 + TOP_TEXT_Y) - font.getHeight()) / 2
                - boxHeight / 2 + (GameCanvas.logoImage.getHeight() + 2 + TOP_TEXT_Y);

        g.setColor(fillColor);
        g.fillRect(boxX - 1, boxY - 1, boxWidth + 3, boxHeight + 3);


        g.setColor(borderColor);
        g.drawRect(boxX, boxY, boxWidth, boxHeight);


        g.setColor(0xFFFFFF);
        if (MidiPlayer.vibraEnabled) {
            TextDraw.drawText(g, optionLabels[0], 64 - TextDraw.stringWidth(optionLabels[0]) / 2, boxY + 3 + 1);
        } else {
            TextDraw.drawText(g, optionLabels[1], 64 - TextDraw.stringWidth(optionLabels[1]) / 2, boxY + 3 + 1);
        }
        if (MidiPlayer.musicEnabled) {
            TextDraw.drawText(g, optionLabels[2], 64 - TextDraw.stringWidth(optionLabels[2]) / 2, boxY + 3 + (TextDraw.getFontHeight() + 3) + 2);
        } else {
            TextDraw.drawText(g, optionLabels[3], 64 - TextDraw.stringWidth(optionLabels[3]) / 2,
                    boxY + 3 + (TextDraw.getFontHeight() + 3) + 2);
        }
        if (MidiPlayer.soundEnabled) {
            TextDraw.drawText(g, optionLabels[4], 64 - TextDraw.stringWidth(optionLabels[4]) / 2, boxY + 3 + 2 * (TextDraw.getFontHeight() + 3) + 2);
        } else {
            TextDraw.drawText(g, optionLabels[5], 64 - TextDraw.stringWidth(optionLabels[5]) / 2, boxY + 3 + 2 * (TextDraw.getFontHeight() + 3) + 2);
        }
        if (GameCanvas.hintsEnabled) {
            TextDraw.drawText(g, optionLabels[6], 64 - TextDraw.stringWidth(optionLabels[6]) / 2, boxY + 3 + 3 * (TextDraw.getFontHeight() + 3) + 2);
        } else {
            TextDraw.drawText(g, optionLabels[7], 64 - TextDraw.stringWidth(optionLabels[7]) / 2,
                    boxY + 3 + 3 * (TextDraw.getFontHeight() + 3) + 2);
        }



        // Draws the same highlight frame and corner ticks as the main menu, positioned by
        // optionIndex instead of cursorRow.
        g.setColor(borderColor);
        // Рамка вокруг выбранного пункта
        g.drawRect(boxX + 3, boxY + 3 + optionIndex * (TextDraw.getFontHeight() + 3), boxWidth - 6, TextDraw.getFontHeight() + 3);
        // левый верхний угол
        g.drawLine(boxX + 5, boxY + 5 + optionIndex * (TextDraw.getFontHeight() + 3),
                boxX + 5 + 3, boxY + 5 + optionIndex * (TextDraw.getFontHeight() + 3));
        g.drawLine(boxX + 5, boxY + 5 + optionIndex * (TextDraw.getFontHeight() + 3),
                boxX + 5, boxY + 5 + 3 + optionIndex * (TextDraw.getFontHeight() + 3));
        // левый нижний угол
        g.drawLine(boxX + 5, boxY + 1 + (optionIndex + 1) * (TextDraw.getFontHeight() + 3),
                boxX + 5 + 3, boxY + 1 + (optionIndex + 1) * (TextDraw.getFontHeight() + 3));
        g.drawLine(boxX + 5, boxY + 1 + (optionIndex + 1) * (TextDraw.getFontHeight() + 3),
                boxX + 5, boxY + 1 - 3 + (optionIndex + 1) * (TextDraw.getFontHeight() + 3));
        // правый верхний угол
        g.drawLine(boxX + boxWidth - 8, boxY + 5 + optionIndex * (TextDraw.getFontHeight() + 3),
                boxX + boxWidth - 8 + 3, boxY + 5 + optionIndex * (TextDraw.getFontHeight() + 3));
        g.drawLine(boxX + boxWidth - 8 + 3, boxY + 5 + optionIndex * (TextDraw.getFontHeight() + 3),
                boxX + boxWidth - 8 + 3, boxY + 5 + 3 + optionIndex * (TextDraw.getFontHeight() + 3));
        // правый нижний угол
        g.drawLine(boxX + boxWidth - 8, boxY + 1 + (optionIndex + 1) * (TextDraw.getFontHeight() + 3),
                boxX + boxWidth - 8 + 3, boxY + 1 + (optionIndex + 1) * (TextDraw.getFontHeight() + 3));
        g.drawLine(boxX + boxWidth - 8 + 3, boxY + 1 + (optionIndex + 1) * (TextDraw.getFontHeight() + 3),
                boxX + boxWidth - 8 + 3, boxY + 1 - 3 + (optionIndex + 1) * (TextDraw.getFontHeight() + 3));

        // The options panel shows "select" on the left and "back" on the right.
        drawSoftKeys(g, true, false);
    }

    /**
     * Splits the text into paragraphs at each '\n', then packs space-separated words into lines no
     * wider than 110 pixels as measured by TextDraw. Each word keeps its trailing space. A word
     * that would push the line past 110 pixels ends the current line and starts the next one.
     * Example: with "aaa " accumulated and "aaa bbb" too wide, "aaa " is stored and the next line
     * starts as "bbb ". An empty paragraph yields an empty line. A trailing '\n' adds no line. A
     * null text throws, which each caller catches.
     */
    private static Vector wrapLines(String text) {
        String currentLine;
        String lineSegment;
        String textSegment;
        Vector resultLines = new Vector();
        int textPos = 0;
        while (textPos < text.length()) {
            int newlinePos = text.indexOf("\n", textPos);
            if (newlinePos == -1) {
                newlinePos = text.length();
            }
            lineSegment = text.substring(textPos, newlinePos);
            textPos = newlinePos + 1;
            currentLine = "";
            int wordPos = 0;
            while (wordPos < lineSegment.length()) {
                int spacePos = lineSegment.indexOf(" ", wordPos);
                if (spacePos == -1) {
                    spacePos = lineSegment.length();
                }
                textSegment = lineSegment.substring(wordPos, spacePos);
                // Only the word itself is measured, not its trailing space. A word wider than 110
                // pixels on an empty line first stores an empty string, then sits alone on the
                // next line.
                if (TextDraw.stringWidth(currentLine.concat(textSegment)) > 110) {
                    resultLines.addElement(currentLine);
                    currentLine = spacePos < lineSegment.length() ? lineSegment.substring(wordPos, spacePos + 1)
                            : lineSegment.substring(wordPos);
                } else {
                    currentLine = currentLine.concat(spacePos < lineSegment.length() ? lineSegment.substring(wordPos, spacePos + 1)
                            : lineSegment.substring(wordPos));
                }
                wordPos = spacePos + 1;
            }
            resultLines.addElement(currentLine);
        }
        return resultLines;
    }

    /**
     * Same algorithm as wrapLines, but widths come from the font field. This matches the
     * drawString calls that render these lines, and it is why the method is not static.
     */
    private Vector wrapLinesWithFont(String text) {
        String currentLine;
        String lineSegment;
        String textSegment;
        Vector resultLines = new Vector();
        int textPos = 0;
        while (textPos < text.length()) {
            int newlinePos = text.indexOf("\n", textPos);
            if (newlinePos == -1) {
                newlinePos = text.length();
            }
            lineSegment = text.substring(textPos, newlinePos);
            textPos = newlinePos + 1;
            currentLine = "";
            int wordPos = 0;
            while (wordPos < lineSegment.length()) {
                int spacePos = lineSegment.indexOf(" ", wordPos);
                if (spacePos == -1) {
                    spacePos = lineSegment.length();
                }
                textSegment = lineSegment.substring(wordPos, spacePos);
                if (font.stringWidth(currentLine.concat(textSegment)) > 110) {
                    resultLines.addElement(currentLine);
                    currentLine = spacePos < lineSegment.length() ? lineSegment.substring(wordPos, spacePos + 1)
                            : lineSegment.substring(wordPos);
                } else {
                    currentLine = currentLine.concat(spacePos < lineSegment.length() ? lineSegment.substring(wordPos, spacePos + 1)
                            : lineSegment.substring(wordPos));
                }
                wordPos = spacePos + 1;
            }
            resultLines.addElement(currentLine);
        }
        return resultLines;
    }

    /**
     * Returns to the top of the text. This is for use when a different text screen is opened.
     */
    public final void resetScroll() {
        scrollPos = 0;
    }

    /**
     * The scroll limit comes from whichever text screen was drawn last. Example: 20 lines with 12
     * visible allows scrollPos 0 to 8. If everything fits, including before any text screen has
     * been drawn, the position is forced back to 0.
     */
    public final void scroll(boolean scrollDown) {
        int maxScroll = totalLines - visibleLines;
        if (maxScroll > 0) {
            if (scrollDown) {
                if (scrollPos < maxScroll) {
                    scrollPos++;
                }
            } else if (scrollPos > 0) {
                scrollPos--;
            }
        } else {
            resetScroll();
        }
    }

    /**
     * Draws the help text in a 114-pixel box centred on y 80, with a scroll bar on the right. The
     * area height is 160 minus two font heights minus 4, and each line takes one font height plus
     * 1. Example: a 10-pixel font gives 136 pixels, 12 visible lines and, for 20 lines, a thumb
     * step of (136-6)/8 = 16 pixels. The whole body is in one try, so any exception ends this
     * frame's drawing without notice.
     */
    private void drawHelp(Graphics g) {
        try {
            int scrollAreaHeight = 160 - (TextDraw.getFontHeight() << 1) - 4;
            totalLines = helpLines.size();
            visibleLines = scrollAreaHeight / (TextDraw.getFontHeight() + 1);

            int scrollBarHeight = scrollAreaHeight - (scrollThumbHeight + 1);
            // Math.max keeps the divisor at least 1 when all the lines fit.
            int scrollIncrement = scrollBarHeight / Math.max(1, helpLines.size() - visibleLines);

            // Clear screen
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);

            // Draw scroll area
            g.setColor(fillColor);
            g.fillRect(7, 80 - (scrollAreaHeight >> 1), 114, scrollAreaHeight);
            g.setColor(borderColor);
            g.drawRect(7, 80 - (scrollAreaHeight >> 1), 114, scrollAreaHeight);

            // Draw scroll bar background
            g.setColor(fillColor);
            g.fillRect(122, 80 - (scrollAreaHeight >> 1), scrollBarWidth, scrollAreaHeight);
            g.setColor(borderColor);
            g.drawRect(121, 80 - (scrollAreaHeight >> 1), scrollBarWidth + 1, scrollAreaHeight);

            // Draw scroll thumb
            g.setColor(highlightColor);
            // The thumb starts one pixel below the top of the area and moves one thumb step for
            // each scrolled line.
            int thumbY = 80 - (scrollAreaHeight >> 1) + 1 + scrollPos * scrollIncrement;
            g.fillRect(122, thumbY, scrollBarWidth, scrollThumbHeight);

            // Draw text
            for (int i = scrollPos; i < visibleLines + scrollPos; i++) {
                // Lines past the end of the list are skipped, leaving blank rows at the bottom.
                if (i < helpLines.size()) {
                    String line = helpLines.elementAt(i).toString();
                    // A '#' line is drawn centred on x 64 with the marker removed. Other lines are
                    // indented to x 11.
                    if (line.charAt(0) == '#') {
                        line = line.substring(1, line.length());
                        TextDraw.drawText(g, line, 64 - (TextDraw.stringWidth(line) >> 1),
                                80 - (scrollAreaHeight >> 1) + ((i - scrollPos) * (TextDraw.getFontHeight() + 1)) + 1);
                    } else {
                        TextDraw.drawText(g, line, 11, 80 - (scrollAreaHeight >> 1)
                                + ((i - scrollPos) * (TextDraw.getFontHeight() + 1)) + 1);
                    }
                }
            }
            // Only the "back" label is shown on this screen.
            drawSoftKeys(g, false, false);
        } catch (Exception e) {
        }
    }

    /**
     * Same layout as drawHelp, but the text starts 2 pixels into each row instead of 1.
     */
    private void drawAbout(Graphics g) {
        int scrollAreaHeight = 160 - (TextDraw.getFontHeight() << 1) - 4;
        totalLines = aboutLines.size();
        visibleLines = scrollAreaHeight / (TextDraw.getFontHeight() + 1);

        int scrollBarOffset;

        // With exactly visibleLines lines, the division by zero throws ArithmeticException and the
        // catch retries with a divisor of 1. With fewer lines, the step comes out negative, but
        // scroll then holds scrollPos at 0, so the thumb stays at the top.
        try {
            scrollBarOffset = (scrollAreaHeight - (scrollThumbHeight + 1))
                    / (aboutLines.size() - visibleLines);
        } catch (Exception e) {
            scrollBarOffset = (scrollAreaHeight - (scrollThumbHeight + 1))
                    / ((aboutLines.size() - visibleLines) + 1);
        }

        // Clear screen
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);

        // Draw scroll area
        g.setColor(fillColor);
        g.fillRect(7, 80 - (scrollAreaHeight >> 1), 114, scrollAreaHeight);
        g.setColor(borderColor);
        g.drawRect(7, 80 - (scrollAreaHeight >> 1), 114, scrollAreaHeight);

        // Draw scroll bar background
        g.setColor(fillColor);
        g.fillRect(122, 80 - (scrollAreaHeight >> 1), scrollBarWidth, scrollAreaHeight);
        g.setColor(borderColor);
        g.drawRect(121, 80 - (scrollAreaHeight >> 1), scrollBarWidth + 1, scrollAreaHeight);

        // Draw scroll thumb
        g.setColor(highlightColor);
        int thumbY = 80 - (scrollAreaHeight >> 1) + 1 + scrollPos * scrollBarOffset;
        g.fillRect(122, thumbY, scrollBarWidth, scrollThumbHeight);

        g.setColor(0xFFFFFF);
        // A failure while drawing the text, such as an empty line reaching the '#' test, stops the
        // remaining lines but still lets the soft keys draw.
        try {
            for (int i = scrollPos; i < visibleLines + scrollPos; i++) {
                if (i < aboutLines.size()) {
                    String textLine = aboutLines.elementAt(i).toString();
                    if (textLine.charAt(0) == '#') {
                        textLine = textLine.substring(1, textLine.length());

                        TextDraw.drawText(g, textLine, 64 - (TextDraw.stringWidth(textLine) >> 1),
                                80 - (scrollAreaHeight >> 1) + ((i - scrollPos) * (TextDraw.getFontHeight() + 1)) + 2);
                    } else {
                        TextDraw.drawText(g, textLine, 11, 80 - (scrollAreaHeight >> 1)
                                + ((i - scrollPos) * (TextDraw.getFontHeight() + 1)) + 2);

                    }
                }
            }
        } catch (Exception e) {
        }
        drawSoftKeys(g, false, false);
    }

    /**
     * Draws the purchase text followed by the extra-games list as one scrollable sequence.
     * totalLines counts both lists, so scroll reaches the appended lines, while the thumb step is
     * worked out from the order lines alone.
     */
    public final void drawOrder(Graphics g) {
        int scrollAreaHeight = 160 - (TextDraw.getFontHeight() << 1) - 4;
        totalLines = orderLines.size() + extraGameLines.size();
        visibleLines = scrollAreaHeight / (TextDraw.getFontHeight() + 1);

        int scrollBarOffset;

        // Falls back to a divisor of one more line when the order text exactly fills the area, as
        // in drawAbout.
        try {
            scrollBarOffset = (scrollAreaHeight - (scrollThumbHeight + 1))
                    / (orderLines.size() - visibleLines);
        } catch (Exception e) {
            scrollBarOffset = (scrollAreaHeight - (scrollThumbHeight + 1))
                    / ((orderLines.size() - visibleLines) + 1);
        }

        // Clear screen
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);

        // Draw scroll area
        g.setColor(fillColor);
        g.fillRect(7, 80 - (scrollAreaHeight >> 1), 114, scrollAreaHeight);
        g.setColor(borderColor);
        g.drawRect(7, 80 - (scrollAreaHeight >> 1), 114, scrollAreaHeight);

        // Draw scroll bar background
        g.setColor(fillColor);
        g.fillRect(122, 80 - (scrollAreaHeight >> 1), scrollBarWidth, scrollAreaHeight);
        g.setColor(borderColor);
        g.drawRect(121, 80 - (scrollAreaHeight >> 1), scrollBarWidth + 1, scrollAreaHeight);

        // Draw scroll thumb
        g.setColor(highlightColor);
        int thumbY = 80 - (scrollAreaHeight >> 1) + 1 + scrollPos * scrollBarOffset;
        g.fillRect(122, thumbY, scrollBarWidth, scrollThumbHeight);


        g.setColor(0xFFFFFF);
        try {
            for (int i = scrollPos; i < visibleLines + scrollPos; i++) {
                if (i < orderLines.size()) {
                    String textLine = orderLines.elementAt(i).toString();
                    if (textLine.charAt(0) == '#') {
                        textLine = textLine.substring(1, textLine.length());

                        TextDraw.drawText(g, textLine, 64 - (TextDraw.stringWidth(textLine) >> 1),
                                80 - (scrollAreaHeight >> 1) + ((i - scrollPos) * (TextDraw.getFontHeight() + 1)) + 2);
                    } else {
                        TextDraw.drawText(g, textLine, 11, 80 - (scrollAreaHeight >> 1)
                                + ((i - scrollPos) * (TextDraw.getFontHeight() + 1)) + 2);

                    }
                } else if (i < orderLines.size() + extraGameLines.size()) {
                    String textLine = extraGameLines.elementAt(i - orderLines.size()).toString();
                    g.setFont(font);
                    g.setColor(0xFFFFFF);
                    if (textLine.charAt(0) == '#') {
                        textLine = textLine.substring(1, textLine.length());

                        g.drawString(textLine, 64
                                - (TextDraw.stringWidth(textLine) >> 1), 80 - (scrollAreaHeight >> 1)
                                + ((i - scrollPos) * (TextDraw.getFontHeight() + 1)) + 2, 0);
                    } else {
                        g.drawString(textLine, 11, 80 - (scrollAreaHeight >> 1)
                                + ((i - scrollPos) * (TextDraw.getFontHeight() + 1)) + 2, 0);

                    }
                }
            }
        } catch (Exception e) {
        }

        // Draw soft keys
        TextDraw.drawText(g, buyMenuItems[0], 0, 160 - TextDraw.getFontHeight());
        // The order screen shows "buy" on the left and "back" on the right.
        TextDraw.drawText(g, buyMenuItems[1],
                128 - TextDraw.stringWidth(buyMenuItems[1]),
                160 - TextDraw.getFontHeight());
    }

    /**
     * When msgSent is false, shows the scrollable SMS error text followed by the extra-games list,
     * with the same layout and indexing as drawOrder. When it is true, shows a small box, two font
     * heights tall, holding the sent message. The "back" label is drawn in both cases.
     */
    public final void drawSms(Graphics g, boolean msgSent) {
        if (!msgSent) {
            int scrollAreaHeight = 160 - (TextDraw.getFontHeight() << 1) - 4;
            totalLines = smsLines.size() + extraGameLines.size();
            visibleLines = scrollAreaHeight / (TextDraw.getFontHeight() + 1);

            int scrollBarOffset;

            // Falls back to a divisor of one more line when the SMS text exactly fills the area.
            try {
                scrollBarOffset = (scrollAreaHeight - (scrollThumbHeight + 1))
                        / (smsLines.size() - visibleLines);
            } catch (Exception e) {
                scrollBarOffset = (scrollAreaHeight - (scrollThumbHeight + 1))
                        / ((smsLines.size() - visibleLines) + 1);
            }

            // Clear screen
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);

            // Draw scroll area
            g.setColor(fillColor);
            g.fillRect(7, 80 - (scrollAreaHeight >> 1), 114, scrollAreaHeight);
            g.setColor(borderColor);
            g.drawRect(7, 80 - (scrollAreaHeight >> 1), 114, scrollAreaHeight);

            // Draw scroll bar background
            g.setColor(fillColor);
            g.fillRect(122, 80 - (scrollAreaHeight >> 1), scrollBarWidth, scrollAreaHeight);
            g.setColor(borderColor);
            g.drawRect(121, 80 - (scrollAreaHeight >> 1), scrollBarWidth + 1, scrollAreaHeight);

            // Draw scroll thumb
            g.setColor(highlightColor);
            int thumbY = 80 - (scrollAreaHeight >> 1) + 1 + scrollPos * scrollBarOffset;
            g.fillRect(122, thumbY, scrollBarWidth, scrollThumbHeight);

            g.setColor(0xFFFFFF);
            try {
                for (int i = scrollPos; i < visibleLines + scrollPos; i++) {
                    if (i < smsLines.size()) {
                        String textLine = smsLines.elementAt(i).toString();
                        if (textLine.charAt(0) == '#') {
                            textLine = textLine.substring(1, textLine.length());

                            TextDraw.drawText(g, textLine, 64 - (TextDraw.stringWidth(textLine) >> 1),
                                    80 - (scrollAreaHeight >> 1) + ((i - scrollPos) * (TextDraw.getFontHeight() + 1)) + 2);
                        } else {
                            TextDraw.drawText(g, textLine, 11, 80 - (scrollAreaHeight >> 1)
                                    + ((i - scrollPos) * (TextDraw.getFontHeight() + 1)) + 2);

                        }
                    } else if (i < smsLines.size() + extraGameLines.size()) {
                        String textLine = extraGameLines.elementAt(i - smsLines.size()).toString();
                        g.setFont(font);
                        g.setColor(0xFFFFFF);
                        if (textLine.charAt(0) == '#') {
                            textLine = textLine.substring(1, textLine.length());

                            g.drawString(textLine, 64
                                    - (TextDraw.stringWidth(textLine) >> 1), 80 - (scrollAreaHeight >> 1)
                                    + ((i - scrollPos) * (TextDraw.getFontHeight() + 1)) + 2, 0);
                        } else {
                            g.drawString(textLine, 11, 80 - (scrollAreaHeight >> 1)
                                    + ((i - scrollPos) * (TextDraw.getFontHeight() + 1)) + 2, 0);

                        }
                    }
                }
            } catch (Exception e) {
            }

        } else {
            // The confirmation box is two font heights tall and centred on y 80, with the message
            // centred in it.
            int boxHeight = 2 * TextDraw.getFontHeight();

            // Clear screen
            g.setColor(0);
            g.fillRect(0, 0, 128, 160);

            g.setColor(fillColor);
            g.fillRect(7, 80 - (boxHeight >> 1), 114, boxHeight);
            g.setColor(borderColor);
            g.drawRect(7, 80 - (boxHeight >> 1), 114, boxHeight);

            // Draw scroll bar background
            g.setColor(fillColor);
            g.fillRect(122, 80 - (boxHeight >> 1), scrollBarWidth, boxHeight);

            String message = "Заказ отпрален";
            TextDraw.drawText(g, message, 64 - TextDraw.stringWidth(message) / 2, 80
                    - TextDraw.getFontHeight() / 2);
        }
        TextDraw.drawText(g, buyMenuItems[1],
                128 - TextDraw.stringWidth(buyMenuItems[1]),
                160 - TextDraw.getFontHeight());
    }

    /**
     * Draws three centred lines at y 80, 80 + 1.5 font heights and 80 + 2.5 font heights, the last
     * one being the site URL in font. The screen is not cleared first, so these draw over whatever
     * the canvas already holds.
     */
    private void drawMoreGames(Graphics g) {
        System.out.println("1");
        String message = "Качай еще";
        System.out.println("2");
        TextDraw.drawText(g, message, 64 - TextDraw.stringWidth(message) / 2, 80);
        System.out.println("3");

        message = "игры на:";
        TextDraw.drawText(g, message, 64 - TextDraw.stringWidth(message) / 2, 80 + (3 * TextDraw.getFontHeight() / 2));
        // The try covers drawString failures, for example a null siteUrl when no URL was given to
        // the constructor.
        try {
            g.setFont(font);
            g.setColor(0xFFFFFF);
            g.drawString(siteUrl, 64
                    - font.stringWidth(siteUrl) / 2, 80 + (5 * TextDraw.getFontHeight() / 2), 0);
        } catch (Exception e) {
        }

        // The left key is labelled "go to" and the right key "back".
        drawSoftKeyLabels(g, "Перейти", "Назад");
        System.out.println("4");
    }

    /**
     * Clears the screen and draws a 100-pixel box, three font heights tall and centred at (64,
     * 80). The question sits one font height below the box top, and the yes and no labels go on
     * the soft-key row.
     */
    private void drawExitConfirm(Graphics g) {
        int boxWidth = 100;
        int boxHeight = 3 * TextDraw.getFontHeight();
        int boxX = 64 - boxWidth / 2;
        int boxY = 80 - (boxHeight >> 1);

        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(fillColor);
        g.fillRect(boxX, boxY, boxWidth, boxHeight);
        g.setColor(borderColor);
        g.drawRect(boxX, boxY, boxWidth, boxHeight);

        TextDraw.drawText(g, exitQuestion, 64 - (TextDraw.stringWidth(exitQuestion) >> 1), boxY
                + TextDraw.getFontHeight());

        drawConfirmButtons(g);
    }
}
