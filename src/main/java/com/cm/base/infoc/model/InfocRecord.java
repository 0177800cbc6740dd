/*
 * One report's type, region and extra fields, each sent as a body parameter.
 */
package com.cm.base.infoc.model;

import android.content.ContentValues;

public final class InfocRecord {
    public int type;
    public ContentValues values;
    public String region;
}
