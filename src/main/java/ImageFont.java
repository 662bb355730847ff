/*
 * Renders text and numbers by copying regions of a glyph atlas image, where each glyph code
 * indexes parallel tables of atlas x, atlas y and width. The constructor fills those tables for
 * one of two styles, loads the atlas PNG, then calls loadLanguage, which reads that language's
 * message file into a static table shared by every instance of the same style. Each drawing method
 * looks a message up by index and copies glyph regions onto the stored Graphics, advancing by
 * glyph width plus a one-pixel gap. drawText, layoutHeight and drawTextBounded wrap after a code 0
 * when fitsOnLine says the next word would pass the right margin. layoutHeight and drawTextBounded
 * also treat code 300 as a forced line break and code 301 as a mark that takes no width.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Style picks both the glyph geometry, set once in the constructor, and which static message table
 * every method reads; style is public, so changing it later switches the table but not the
 * geometry.
 */
public final class ImageFont {

    /**
     * Stays null if the PNG fails to load; drawRegion then throws, and the draw methods that catch
     * it only print the error.
     */
    private Image glyphImage = null;
    /**
     * Atlas x for each glyph code is column (code % 12) times 20, so code 14 sits at x 40.
     */
    private short[] glyphX;
    /**
     * Atlas y for each glyph code is row (code / 12) times the row pitch, 25 in style 1 and 30 in
     * style 2; in style 1, code 14 sits at y 25.
     */
    private short[] glyphY;
    /**
     * Pixel width for each glyph code, used as the width of the copied region and, plus a
     * one-pixel gap, as the pen advance.
     */
    private byte[] glyphWidth;
    /**
     * Style 1 messages, each an array of glyph codes; it is static, so constructing another
     * style-1 instance replaces it for all instances.
     */
    private static short[][] messages = null;
    /**
     * Style 2 messages, shared and replaced in the same way as messages.
     */
    private static short[][] headerMessages = null;
    /**
     * Height of every copied glyph region and the vertical step per line; the constructor sets it
     * equal to the style's atlas row pitch.
     */
    private int lineHeight = 17;
    /**
     * Target of every draw method; it is package-visible, so other classes can redirect drawing.
     */
    Graphics graphics = null;
    /**
     * Number of messages loadLanguage reads per load: 60 for style 1 and 10 for style 2.
     */
    private int messageCount = 0;
    /**
     * Value 1 selects messages and value 2 selects headerMessages; for any other value the
     * constructor sets no tables.
     */
    public int style = 1;

    /**
     * The glyph tables and the sized message array must exist before loadLanguage runs, because
     * loading fills that array. The atlas load and the string load each print their failures
     * instead of throwing, so a constructed font may lack either one.
     */
    public ImageFont(Graphics g, String imageName, int style) {
        this.style = style;
        if (style == 1) {
            // Index 0 and every multiple of 12 keep the default 0, the first column; the
            // assignments below fill columns 1 to 11 of each row.
            short p[] = new short[141];
            p[1] = 20;
            p[2] = 40;
            p[3] = 60;
            p[4] = 80;
            p[5] = 100;
            p[6] = 120;
            p[7] = 140;
            p[8] = 160;
            p[9] = 180;
            p[10] = 200;
            p[11] = 220;

            p[13] = 20;
            p[14] = 40;
            p[15] = 60;
            p[16] = 80;
            p[17] = 100;
            p[18] = 120;
            p[19] = 140;
            p[20] = 160;
            p[21] = 180;
            p[22] = 200;
            p[23] = 220;

            p[25] = 20;
            p[26] = 40;
            p[27] = 60;
            p[28] = 80;
            p[29] = 100;
            p[30] = 120;
            p[31] = 140;
            p[32] = 160;
            p[33] = 180;
            p[34] = 200;
            p[35] = 220;

            p[37] = 20;
            p[38] = 40;
            p[39] = 60;
            p[40] = 80;
            p[41] = 100;
            p[42] = 120;
            p[43] = 140;
            p[44] = 160;
            p[45] = 180;
            p[46] = 200;
            p[47] = 220;

            p[49] = 20;
            p[50] = 40;
            p[51] = 60;
            p[52] = 80;
            p[53] = 100;
            p[54] = 120;
            p[55] = 140;
            p[56] = 160;
            p[57] = 180;
            p[58] = 200;
            p[59] = 220;

            p[61] = 20;
            p[62] = 40;
            p[63] = 60;
            p[64] = 80;
            p[65] = 100;
            p[66] = 120;
            p[67] = 140;
            p[68] = 160;
            p[69] = 180;
            p[70] = 200;
            p[71] = 220;

            p[73] = 20;
            p[74] = 40;
            p[75] = 60;
            p[76] = 80;
            p[77] = 100;
            p[78] = 120;
            p[79] = 140;
            p[80] = 160;
            p[81] = 180;
            p[82] = 200;
            p[83] = 220;

            p[85] = 20;
            p[86] = 40;
            p[87] = 60;
            p[88] = 80;
            p[89] = 100;
            p[90] = 120;
            p[91] = 140;
            p[92] = 160;
            p[93] = 180;
            p[94] = 200;
            p[95] = 220;

            p[97] = 20;
            p[98] = 40;
            p[99] = 60;
            p[100] = 80;
            p[101] = 100;
            p[102] = 120;
            p[103] = 140;
            p[104] = 160;
            p[105] = 180;
            p[106] = 200;
            p[107] = 220;

            p[109] = 20;
            p[110] = 40;
            p[111] = 60;
            p[112] = 80;
            p[113] = 100;
            p[114] = 120;
            p[115] = 140;
            p[116] = 160;
            p[117] = 180;
            p[118] = 200;
            p[119] = 220;

            p[121] = 20;
            p[122] = 40;
            p[123] = 60;
            p[124] = 80;
            p[125] = 100;
            p[126] = 120;
            p[127] = 140;
            p[128] = 160;
            p[129] = 180;
            p[130] = 200;
            p[131] = 220;

            p[133] = 20;
            p[134] = 40;
            p[135] = 60;
            p[136] = 80;
            p[137] = 100;
            p[138] = 120;
            p[139] = 140;
            p[140] = 160;
            glyphX = p;
            // Codes 0 to 11 keep y 0, and each later block of twelve codes sits one 25-pixel row
            // lower.
            short py[] = new short[141];
            py[12] = 25;
            py[13] = 25;
            py[14] = 25;
            py[15] = 25;
            py[16] = 25;
            py[17] = 25;
            py[18] = 25;
            py[19] = 25;
            py[20] = 25;
            py[21] = 25;
            py[22] = 25;
            py[23] = 25;

            py[24] = 50;
            py[25] = 50;
            py[26] = 50;
            py[27] = 50;
            py[28] = 50;
            py[29] = 50;
            py[30] = 50;
            py[31] = 50;
            py[32] = 50;
            py[33] = 50;
            py[34] = 50;
            py[35] = 50;

            py[36] = 75;
            py[37] = 75;
            py[38] = 75;
            py[39] = 75;
            py[40] = 75;
            py[41] = 75;
            py[42] = 75;
            py[43] = 75;
            py[44] = 75;
            py[45] = 75;
            py[46] = 75;
            py[47] = 75;

            py[48] = 100;
            py[49] = 100;
            py[50] = 100;
            py[51] = 100;
            py[52] = 100;
            py[53] = 100;
            py[54] = 100;
            py[55] = 100;
            py[56] = 100;
            py[57] = 100;
            py[58] = 100;
            py[59] = 100;

            py[60] = 125;
            py[61] = 125;
            py[62] = 125;
            py[63] = 125;
            py[64] = 125;
            py[65] = 125;
            py[66] = 125;
            py[67] = 125;
            py[68] = 125;
            py[69] = 125;
            py[70] = 125;
            py[71] = 125;

            py[72] = 150;
            py[73] = 150;
            py[74] = 150;
            py[75] = 150;
            py[76] = 150;
            py[77] = 150;
            py[78] = 150;
            py[79] = 150;
            py[80] = 150;
            py[81] = 150;
            py[82] = 150;
            py[83] = 150;

            py[84] = 175;
            py[85] = 175;
            py[86] = 175;
            py[87] = 175;
            py[88] = 175;
            py[89] = 175;
            py[90] = 175;
            py[91] = 175;
            py[92] = 175;
            py[93] = 175;
            py[94] = 175;
            py[95] = 175;

            py[96] = 200;
            py[97] = 200;
            py[98] = 200;
            py[99] = 200;
            py[100] = 200;
            py[101] = 200;
            py[102] = 200;
            py[103] = 200;
            py[104] = 200;
            py[105] = 200;
            py[106] = 200;
            py[107] = 200;

            py[108] = 225;
            py[109] = 225;
            py[110] = 225;
            py[111] = 225;
            py[112] = 225;
            py[113] = 225;
            py[114] = 225;
            py[115] = 225;
            py[116] = 225;
            py[117] = 225;
            py[118] = 225;
            py[119] = 225;

            py[120] = 250;
            py[121] = 250;
            py[122] = 250;
            py[123] = 250;
            py[124] = 250;
            py[125] = 250;
            py[126] = 250;
            py[127] = 250;
            py[128] = 250;
            py[129] = 250;
            py[130] = 250;
            py[131] = 250;

            py[132] = 275;
            py[133] = 275;
            py[134] = 275;
            py[135] = 275;
            py[136] = 275;
            py[137] = 275;
            py[138] = 275;
            py[139] = 275;
            py[140] = 275;
            glyphY = py;
            glyphWidth = new byte[]{
                3, 5, 7, 14, 10, 15, 4, 9, 10, 6, 9, 5, 11, 11, 6, 11, 11, 13, 11, 11, 11, 11, 11, 5, 6, 11, 11, 11, 11, 11, 10, 10, 11, 11,
                5, 11, 13, 9, 17, 13, 11, 11, 11, 11, 10, 10, 11, 11, 17, 11, 11, 11, 5, 11, 11, 10, 11, 11, 10, 11, 11, 5, 9, 11, 5, 17,
                11, 11, 11, 11, 9, 10, 8, 11, 11, 17, 11, 11, 11, 15, 15, 12, 11, 11, 11, 11, 11, 11, 16, 11, 10, 10, 10, 10, 6, 6, 8, 8,
                13, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 12, 11, 11, 17, 10, 11, 11, 11, 11, 6, 7, 8, 8, 11, 11, 11,
                11, 11, 11, 11, 11, 11, 11, 11, 11, 12};
            // Matching the row pitch makes each copied region cover exactly one atlas row.
            lineHeight = 25;
            messageCount = 60;
            // Entries stay null until loadLanguage fills them.
            messages = new short[messageCount][];
        } else if (style == 2) {
            // Same column layout as style 1; only the row pitch, widths and line height differ.
            short p[] = new short[141];
            p[1] = 20;
            p[2] = 40;
            p[3] = 60;
            p[4] = 80;
            p[5] = 100;
            p[6] = 120;
            p[7] = 140;
            p[8] = 160;
            p[9] = 180;
            p[10] = 200;
            p[11] = 220;

            p[13] = 20;
            p[14] = 40;
            p[15] = 60;
            p[16] = 80;
            p[17] = 100;
            p[18] = 120;
            p[19] = 140;
            p[20] = 160;
            p[21] = 180;
            p[22] = 200;
            p[23] = 220;

            p[25] = 20;
            p[26] = 40;
            p[27] = 60;
            p[28] = 80;
            p[29] = 100;
            p[30] = 120;
            p[31] = 140;
            p[32] = 160;
            p[33] = 180;
            p[34] = 200;
            p[35] = 220;

            p[37] = 20;
            p[38] = 40;
            p[39] = 60;
            p[40] = 80;
            p[41] = 100;
            p[42] = 120;
            p[43] = 140;
            p[44] = 160;
            p[45] = 180;
            p[46] = 200;
            p[47] = 220;

            p[49] = 20;
            p[50] = 40;
            p[51] = 60;
            p[52] = 80;
            p[53] = 100;
            p[54] = 120;
            p[55] = 140;
            p[56] = 160;
            p[57] = 180;
            p[58] = 200;
            p[59] = 220;

            p[61] = 20;
            p[62] = 40;
            p[63] = 60;
            p[64] = 80;
            p[65] = 100;
            p[66] = 120;
            p[67] = 140;
            p[68] = 160;
            p[69] = 180;
            p[70] = 200;
            p[71] = 220;

            p[73] = 20;
            p[74] = 40;
            p[75] = 60;
            p[76] = 80;
            p[77] = 100;
            p[78] = 120;
            p[79] = 140;
            p[80] = 160;
            p[81] = 180;
            p[82] = 200;
            p[83] = 220;

            p[85] = 20;
            p[86] = 40;
            p[87] = 60;
            p[88] = 80;
            p[89] = 100;
            p[90] = 120;
            p[91] = 140;
            p[92] = 160;
            p[93] = 180;
            p[94] = 200;
            p[95] = 220;

            p[97] = 20;
            p[98] = 40;
            p[99] = 60;
            p[100] = 80;
            p[101] = 100;
            p[102] = 120;
            p[103] = 140;
            p[104] = 160;
            p[105] = 180;
            p[106] = 200;
            p[107] = 220;

            p[109] = 20;
            p[110] = 40;
            p[111] = 60;
            p[112] = 80;
            p[113] = 100;
            p[114] = 120;
            p[115] = 140;
            p[116] = 160;
            p[117] = 180;
            p[118] = 200;
            p[119] = 220;

            p[121] = 20;
            p[122] = 40;
            p[123] = 60;
            p[124] = 80;
            p[125] = 100;
            p[126] = 120;
            p[127] = 140;
            p[128] = 160;
            p[129] = 180;
            p[130] = 200;
            p[131] = 220;

            p[133] = 20;
            p[134] = 40;
            p[135] = 60;
            p[136] = 80;
            p[137] = 100;
            p[138] = 120;
            p[139] = 140;
            p[140] = 160;
            glyphX = p;
            short py[] = new short[141];
            py[12] = 30;
            py[13] = 30;
            py[14] = 30;
            py[15] = 30;
            py[16] = 30;
            py[17] = 30;
            py[18] = 30;
            py[19] = 30;
            py[20] = 30;
            py[21] = 30;
            py[22] = 30;
            py[23] = 30;

            py[24] = 60;
            py[25] = 60;
            py[26] = 60;
            py[27] = 60;
            py[28] = 60;
            py[29] = 60;
            py[30] = 60;
            py[31] = 60;
            py[32] = 60;
            py[33] = 60;
            py[34] = 60;
            py[35] = 60;

            py[36] = 90;
            py[37] = 90;
            py[38] = 90;
            py[39] = 90;
            py[40] = 90;
            py[41] = 90;
            py[42] = 90;
            py[43] = 90;
            py[44] = 90;
            py[45] = 90;
            py[46] = 90;
            py[47] = 90;

            py[48] = 120;
            py[49] = 120;
            py[50] = 120;
            py[51] = 120;
            py[52] = 120;
            py[53] = 120;
            py[54] = 120;
            py[55] = 120;
            py[56] = 120;
            py[57] = 120;
            py[58] = 120;
            py[59] = 120;

            py[60] = 150;
            py[61] = 150;
            py[62] = 150;
            py[63] = 150;
            py[64] = 150;
            py[65] = 150;
            py[66] = 150;
            py[67] = 150;
            py[68] = 150;
            py[69] = 150;
            py[70] = 150;
            py[71] = 150;

            py[72] = 180;
            py[73] = 180;
            py[74] = 180;
            py[75] = 180;
            py[76] = 180;
            py[77] = 180;
            py[78] = 180;
            py[79] = 180;
            py[80] = 180;
            py[81] = 180;
            py[82] = 180;
            py[83] = 180;

            py[84] = 210;
            py[85] = 210;
            py[86] = 210;
            py[87] = 210;
            py[88] = 210;
            py[89] = 210;
            py[90] = 210;
            py[91] = 210;
            py[92] = 210;
            py[93] = 210;
            py[94] = 210;
            py[95] = 210;

            py[96] = 240;
            py[97] = 240;
            py[98] = 240;
            py[99] = 240;
            py[100] = 240;
            py[101] = 240;
            py[102] = 240;
            py[103] = 240;
            py[104] = 240;
            py[105] = 240;
            py[106] = 240;
            py[107] = 240;

            py[108] = 270;
            py[109] = 270;
            py[110] = 270;
            py[111] = 270;
            py[112] = 270;
            py[113] = 270;
            py[114] = 270;
            py[115] = 270;
            py[116] = 270;
            py[117] = 270;
            py[118] = 270;
            py[119] = 270;

            py[120] = 300;
            py[121] = 300;
            py[122] = 300;
            py[123] = 300;
            py[124] = 300;
            py[125] = 300;
            py[126] = 300;
            py[127] = 300;
            py[128] = 300;
            py[129] = 300;
            py[130] = 300;
            py[131] = 300;

            py[132] = 330;
            py[133] = 330;
            py[134] = 330;
            py[135] = 330;
            py[136] = 330;
            py[137] = 330;
            py[138] = 330;
            py[139] = 330;
            py[140] = 330;
            glyphY = py;
            glyphWidth = new byte[]{
                3, 6, 7, 17, 11, 16, 4, 11, 11, 6, 11, 6, 13, 13, 8, 13, 13, 15, 13, 13, 13, 13, 13, 6, 6, 13, 13, 13, 13, 13, 11, 11, 13, 13,
                6, 13, 15, 11, 20, 15, 13, 13, 13, 13, 11, 13, 13, 13, 20, 13, 13, 13, 6, 13, 13, 12, 13, 13, 12, 13, 13, 6, 12, 13, 6, 20,
                13, 13, 13, 14, 11, 12, 10, 13, 14, 21, 13, 13, 13, 16, 16, 13, 13, 13, 13, 13, 13, 13, 18, 13, 11, 11, 11, 11, 8, 7, 10, 9,
                15, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 14, 13, 13, 13, 13, 13, 13, 20, 12, 13, 13, 13, 13, 8, 7, 10, 9, 13, 13, 13,
                13, 14, 13, 13, 13, 13, 13, 13, 13, 13, 13
            };
            // Row pitch and line height are both 30 in this style.
            lineHeight = 30;
            messageCount = 10;
            headerMessages = new short[messageCount][];
        }
        try {
            // The name is resolved as a root resource with .png appended, so "font" loads
            // /font.png.
            glyphImage = Image.createImage("/" + imageName + ".png");
        } catch (Exception e) {
            System.out.println("ImageFont loading" + e);
        }
        // savedLanguage 0 and 1 both select language 0 (English); any other value n selects
        // language n - 1.
        if (SaveData.savedLanguage == 0) {
            loadLanguage(0);
        } else {
            loadLanguage(SaveData.savedLanguage - 1);  // configure language
        }
        // Graphics is assigned only after loading, which is fine because loadLanguage draws
        // nothing.
        graphics = g;
    }

    /**
     * Reads messageCount messages for the current style from a bundled .dat resource chosen by
     * language 0 to 4. A language outside that range, or a style other than 1 or 2, leaves the
     * stream null, and the exception from the first read is caught and printed. Messages read
     * before any failure stay in the table, and later entries keep whatever they held before.
     */
    public final void loadLanguage(int language) {
        InputStream is = null;

        System.out.println("language" + language);
        try {
            if (this.style == 1) {
                // Language numbers 0 to 4 pick the suffixes En, Du, Fr, It and Es in that order;
                // the header files below use the same order.
                switch (language) {
                    case 0:
                        is = getClass().getResourceAsStream("/7s_En.dat");
                        break;
                    case 1:
                        is = getClass().getResourceAsStream("/7s_Du.dat");
                        break;
                    case 2:
                        is = getClass().getResourceAsStream("/7s_Fr.dat");
                        break;
                    case 3:
                        is = getClass().getResourceAsStream("/7s_It.dat");
                        break;
                    case 4:
                        is = getClass().getResourceAsStream("/7s_Es.dat");
                        break;
                    default:
                }
            }
            if (this.style == 2) {
                switch (language) {
                    case 0:
                        is = getClass().getResourceAsStream("/7s_Head_En.dat");
                        break;
                    case 1:
                        is = getClass().getResourceAsStream("/7s_Head_Du.dat");
                        break;
                    case 2:
                        is = getClass().getResourceAsStream("/7s_Head_Fr.dat");
                        break;
                    case 3:
                        is = getClass().getResourceAsStream("/7s_Head_It.dat");
                        break;
                    case 4:
                        is = getClass().getResourceAsStream("/7s_Head_Es.dat");
                        break;
                    default:
                }
            }

            // The file is a flat run of big-endian 16-bit glyph codes, and each message ends with
            // -1, which is not stored.
            DataInputStream dataInput = new DataInputStream(is);
            // Scratch buffer for one message; a message longer than 400 codes overflows it, and
            // the exception ends loading with the remaining messages left unchanged.
            short data[] = new short[400];
            short buffer = 0;
            int i = 0;
            if (this.style == 1) {
                // Messages are read strictly in order, so message i is the i-th run ending in -1;
                // a file that ends early makes readShort throw EOFException, which is caught
                // below.
                for (i = 0; i < messageCount; i++) {
                    buffer = 0;
                    int index = 0;
                    while ((buffer = dataInput.readShort()) != -1) {
                        data[index] = buffer;
                        index++;
                    }
                    // Copying into an array of exact length lets every draw method use the array
                    // length as the message end.
                    messages[i] = new short[index];
                    System.arraycopy(data, 0, messages[i], 0, index);
                }
            }
            if (this.style == 2) {
                for (i = 0; i < messageCount; i++) {
                    buffer = 0;
                    int index = 0;
                    while ((buffer = dataInput.readShort()) != -1) {
                        data[index] = buffer;
                        index++;
                    }
                    headerMessages[i] = new short[index];
                    System.arraycopy(data, 0, headerMessages[i], 0, index);
                }
            }
            dataInput.close();
        } catch (Exception error) {
            System.out.println("loading strings error");
            error.printStackTrace();
        }
    }

    /**
     * Draws the message from (x, y) and wraps to orgX on the next line when a space (code 0) is
     * followed by a word that fitsOnLine rejects, so only the first line may start at an x other
     * than orgX. Every code is used directly as a glyph index, with no special handling of 300 or
     * 301. Example: in style 1, a space 3 pixels wide at x 200 moves x to 204, and the next word
     * is measured from 204.
     */
    public final void drawText(int index, int x, int y, int orgX) {
        short[][] data = null;
        if (this.style == 1) {
            data = messages;
        }
        if (this.style == 2) {
            data = headerMessages;
        }
        for (int i = 0; i < data[index].length; i++) {
            short c = data[index][i];
            try {
                // Each glyph is a lineHeight-tall atlas region copied untransformed, with anchor 0
                // placing its top-left corner at (x, y).
                this.graphics.drawRegion(this.glyphImage, this.glyphX[c], this.glyphY[c], this.glyphWidth[c], this.lineHeight, Sprite.TRANS_NONE, x, y, 0);
            } catch (Exception ex) {
                System.out.println("drawRegion   " + ex);
            }
            // The advance sits outside the try, so x still moves when drawing a glyph failed.
            x = x + this.glyphWidth[c] + 1;
            // Wrapping is tested only after a space, so the space stays at the end of the line it
            // closes, and a single word too long for the line is never split.
            if ((c == 0) && (!fitsOnLine(index, i + 1, x))) {
                x = orgX;
                y = y + this.lineHeight;
            }
        }
    }

    /**
     * Measures the word starting at charIndex by adding width plus one for each code up to the
     * next space (0), forced break (300) or message end, starting from x, which already includes
     * the preceding space. Example: with screenWidth 240 the limit is 240 - 15 = 225, so x 204
     * plus two 11-pixel glyphs reaches 228 and the word does not fit.
     */
    private final boolean fitsOnLine(int index, int charIndex, int x) {
        short[][] text = null;
        if (this.style == 1) {
            text = messages;
        }
        if (this.style == 2) {
            text = headerMessages;
        }
        for (int i = charIndex; i < text[index].length; i++) {
            if ((text[index][i] == 0) || (text[index][i] == 300)) {
                break;
            }
            x = x + this.glyphWidth[text[index][i]] + 1;
        }
        // Shifting right by 4 divides by 16, leaving a right margin of one sixteenth of the
        // screen; a word ending exactly on the limit counts as not fitting.
        if (x < SceneMain.screenWidth - (SceneMain.screenWidth >> 4)) {
            return true;
        }
        return false;
    }

    /**
     * Returns the sum of width plus one over every code in the message, so the result includes the
     * gap after the last glyph; three glyphs 11 pixels wide give 36. It treats every code as a
     * glyph and ignores wrapping.
     */
    public final int messageWidth(int index) {
        short[][] text = null;
        if (this.style == 1) {
            text = messages;
        }
        if (this.style == 2) {
            text = headerMessages;
        }
        int width = 0;
        for (int i = text[index].length - 1; i >= 0; i--) {
            width += this.glyphWidth[text[index][i]] + 1;

        }
        return width;
    }

    /**
     * Draws n so that its last digit ends at x. Each pass takes the lowest digit, maps it to glyph
     * 13 + digit, moves x left by that glyph's width plus one, and draws there. The do-while makes
     * 0 draw a single digit. Example: 305 draws 5, then 0, then 3, each further left.
     */
    public final void drawNumber(int n, int x, int y) {
        do {
            int digit = 13 + n % 10;
            n /= 10;
            x -= this.glyphWidth[digit] + 1;
            try {
                this.graphics.drawRegion(this.glyphImage, this.glyphX[digit], this.glyphY[digit], this.glyphWidth[digit], this.lineHeight, Sprite.TRANS_NONE, x, y, 0);
            } catch (Exception ex) {
                System.out.println("drawRegion   " + ex);
            }
        } while (n > 0);
    }

    /**
     * Returns the height drawTextBounded needs for the whole message from originX. It starts at
     * one lineHeight and adds a lineHeight for each code 300 and for each wrap after a space,
     * while 301 takes no width. Example: a style 1 message with one 300 and no wraps gives 25 + 25
     * = 50.
     */
    public final int layoutHeight(int index, int originX) {
        int x = 0, c = 0, y = 0;
        short[][] text = null;
        if (this.style == 1) {
            text = messages;
        }
        if (this.style == 2) {
            text = headerMessages;
        }
        x = originX;
        // Starting at one line means an empty message still reports lineHeight.
        y = this.lineHeight;
        for (int i = 0; i < text[index].length; i++) {
            if ((c = (int) text[index][i]) == 300) {
                x = originX;
                y = y + this.lineHeight;
                continue;
            }
            if (c == 301) {
                continue;
            }
            x = x + this.glyphWidth[c] + 1;
            if ((c == 0) && (!fitsOnLine(index, i + 1, x))) {
                x = originX;
                y = y + this.lineHeight;
            }
        }
        return y;

    }

    /**
     * Draws the message in a box running from y down to maxY after discarding the first skipLines
     * lines. It returns false as soon as a new line would start past the limit, and true once the
     * message is finished; lines already drawn before an early return stay on screen.
     */
    public final boolean drawTextBounded(int index, int x, int y, int maxY, int skipLines) {
        int c = 0, orgX, pos = 0;
        short[][] text = null;
        if (this.style == 1) {
            text = messages;
        }
        if (this.style == 2) {
            text = headerMessages;
        }
        orgX = x;
        // The skip pass replays the same breaks as drawing, counting both forced breaks (300) and
        // wraps, but draws nothing. If skipLines exceeds the number of breaks, pos runs to the
        // end, nothing is drawn and the method returns true.
        if (skipLines > 0) {
            for (pos = 0; pos < text[index].length; pos++) {
                if ((c = (int) text[index][pos]) == 300) {
                    x = orgX;
                    if (--skipLines <= 0) {
                        // Step past the 300 so that the drawing loop does not count it as a break
                        // a second time.
                        pos++;

                        break;

                    }
                } else {
                    if (c == 301) {
                        continue;
                    }
                    x = x + this.glyphWidth[c] + 1;
                    if ((c == 0) && (!fitsOnLine(index, pos + 1, x))) {
                        x = orgX;
                        if (--skipLines <= 0) {
                            pos++;       //将光标移动到下一个子串开始
                            break;
                        }
                    }
                }
            }
        }
        // Kept lines always start at orgX and at the caller's y, whatever the skip pass did to x.
        x = orgX;
        for (; pos < text[index].length; pos++) {
            if ((c = (int) text[index][pos]) == 300) {
                x = orgX;
                y = y + this.lineHeight;
                // A forced break stops once y passes maxY - 10, ten pixels sooner than a wrap does
                // below. Example: with maxY 200, a y of 195 returns false here but would pass
                // after a wrap.
                if (maxY - 10 < y) {
                    return false;
                }

            } else if (c == 301) {
                // Code 301 takes no width, as in the skip pass and layoutHeight.
            } else {
                // This call has no try around it, so unlike drawText a drawing failure reaches the
                // caller.
                this.graphics.drawRegion(this.glyphImage, this.glyphX[c], this.glyphY[c], this.glyphWidth[c], this.lineHeight, Sprite.TRANS_NONE, x, y, 0);
                x += this.glyphWidth[c] + 1;
                if ((c == 0) && (!fitsOnLine(index, pos + 1, x))) {
                    x = orgX;
                    y = y + this.lineHeight;
                    // The check follows the y step, so a line that would start past maxY is never
                    // drawn.
                    if (maxY < y) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Draws two two-digit fields right to left from x at a fixed 15-pixel pitch, whatever the
     * glyph widths. The ones and tens digits of min go rightmost, then glyph 23, then the ones and
     * tens digits of sec. Example: drawTime(5, 42, 100, y) places 2 at 85, 4 at 70, glyph 23 at
     * 55, 5 at 40 and 0 at 25.
     */
    public final void drawTime(int sec, int min, int x, int y) {
        int digLeft = 13 + min % 10;
        min = min / 10;
        x -= 15;
        this.graphics.drawRegion(this.glyphImage, this.glyphX[digLeft], this.glyphY[digLeft], this.glyphWidth[digLeft], this.lineHeight, Sprite.TRANS_NONE, x, y, 0);
        // min was divided by 10 above, so this is its tens digit; a value of 100 or more shows
        // only (min / 10) % 10.
        digLeft = 13 + min % 10;
        x -= 15;
        this.graphics.drawRegion(this.glyphImage, this.glyphX[digLeft], this.glyphY[digLeft], this.glyphWidth[digLeft], this.lineHeight, Sprite.TRANS_NONE, x, y, 0);
        x -= 15;
        this.graphics.drawRegion(this.glyphImage, this.glyphX[23], this.glyphY[23], this.glyphWidth[23], this.lineHeight, Sprite.TRANS_NONE, x, y, 0);
        digLeft = 13 + sec % 10;
        sec = sec / 10;
        x -= 15;
        this.graphics.drawRegion(this.glyphImage, this.glyphX[digLeft], this.glyphY[digLeft], this.glyphWidth[digLeft], this.lineHeight, Sprite.TRANS_NONE, x, y, 0);
        digLeft = 13 + sec % 10;
        x -= 15;
        this.graphics.drawRegion(this.glyphImage, this.glyphX[digLeft], this.glyphY[digLeft], this.glyphWidth[digLeft], this.lineHeight, Sprite.TRANS_NONE, x, y, 0);

        return;
    }

    /**
     * Takes time in milliseconds, drops the fraction of a second and splits the rest into whole
     * minutes and remaining seconds. It draws them right to left at a fixed 15-pixel pitch:
     * seconds first, then glyph 23, then minutes. Example: 125000 gives sec 125, min 2 and sec 5,
     * drawn right to left as 5, 0, glyph 23, 2, 0. Minutes above 99 show only their last two
     * digits.
     */
    public final void drawDuration(int time, int x, int y) {
        int sec = 0, min = 0;
        int secLeft = 0, secRight = 0, minRight = 0, minLeft = 0;
        sec = time / 1000;
        min = sec / 60;
        sec = sec % 60;
        // secLeft holds the glyph for the ones digit of the seconds, and it is drawn rightmost.
        secLeft = 13 + sec % 10;
        sec = sec / 10;
        x -= 15;
        this.graphics.drawRegion(this.glyphImage, this.glyphX[secLeft], this.glyphY[secLeft], this.glyphWidth[secLeft], this.lineHeight, Sprite.TRANS_NONE, x, y, 0);
        secRight = 13 + sec % 10;
        x -= 15;
        this.graphics.drawRegion(this.glyphImage, this.glyphX[secRight], this.glyphY[secRight], this.glyphWidth[secRight], this.lineHeight, Sprite.TRANS_NONE, x, y, 0);
        x -= 15;
        this.graphics.drawRegion(this.glyphImage, this.glyphX[23], this.glyphY[23], this.glyphWidth[23], this.lineHeight, Sprite.TRANS_NONE, x, y, 0);

        // Minutes follow the separator, ones digit first, so they end up left of the seconds.
        minLeft = 13 + min % 10;
        min = min / 10;
        x -= 15;
        this.graphics.drawRegion(this.glyphImage, this.glyphX[minLeft], this.glyphY[minLeft], this.glyphWidth[minLeft], this.lineHeight, Sprite.TRANS_NONE, x, y, 0);
        minRight = 13 + min % 10;
        x -= 15;
        this.graphics.drawRegion(this.glyphImage, this.glyphX[minRight], this.glyphY[minRight], this.glyphWidth[minRight], this.lineHeight, Sprite.TRANS_NONE, x, y, 0);
    }

    /**
     * Draws the whole message on one line from (x, y) with no wrapping. Like drawText, it treats
     * every code as a glyph index and keeps advancing x after a failed draw.
     */
    public final void drawTextLine(int index, int x, int y) {
        short[][] text = null;
        if (this.style == 1) {
            text = messages;
        }
        if (this.style == 2) {
            text = headerMessages;
        }
        for (int i = 0; i < text[index].length; i++) {
            short c = text[index][i];
            try {
                this.graphics.drawRegion(this.glyphImage, this.glyphX[c], this.glyphY[c], this.glyphWidth[c], this.lineHeight, Sprite.TRANS_NONE, x, y, 0);
            } catch (Exception ex) {
                System.out.println("drawRegion   " + ex);
            }
            x = x + this.glyphWidth[c] + 1;
        }
    }
}
