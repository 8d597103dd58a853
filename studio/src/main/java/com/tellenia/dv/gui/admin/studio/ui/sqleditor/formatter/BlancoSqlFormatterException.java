/*
 * Checked exception for the SQL formatter; being an IOException subtype, it can be caught by its
 * own type or as any I/O failure.
 */
package com.tellenia.dv.gui.admin.studio.ui.sqleditor.formatter;

import java.io.IOException;

/**
 * SQLフォーマッターで使う例外クラス。
 */
public class BlancoSqlFormatterException extends IOException
{
    public BlancoSqlFormatterException()
    {
        super();
    }

    /**
     * 例外を生成します。
     * @param argMessage エラーメッセージ。
     */
    public BlancoSqlFormatterException(String argMessage)
    {
        super(argMessage);
    }
}
