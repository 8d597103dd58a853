package com.tellenia.dv.gui.admin.studio.ui.sqleditor.formatter;

/**
 * SQLを解析した結果、
 * 得られた各要素の種類を表す定数定義クラス。
 */
public class BlancoSqlTokenConstants
{
    /** トークンの種類(スペース文字)。 */
    public static final int SPACE = 0;
    /** トークンの種類(記号など)。 */
    public static final int SYMBOL = 1;
    /** トークンの種類(キーワード)。 */
    public static final int KEYWORD = 2;
    /** トークンの種類(名前)。 */
    public static final int NAME = 3;
    /** トークンの種類(文字列または数値)。 */
    public static final int VALUE = 4;
    /** トークンの種類(コメント)。 */
    public static final int COMMENT = 5;
    /** トークンの種類(終端)。 */
    public static final int END = 6;
    /** トークンの種類(不明)。 */
    public static final int UNKNOWN = 7;
}
