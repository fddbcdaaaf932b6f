/*
 * Snapshot of one product group's template: its title for logging, the server's modified date, the
 * zip URL and the local target file derived from the group id. TemplateUpdateThread compares the
 * file's lastModified with that date.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.appconfig.ProductGroup;
import com.obnomex.pdf.PdfReaderConfig;

import java.io.File;
import java.util.Date;

final class TemplateEntry
{
    final TemplateUpdateThread owner;
    String title;
    Date modified;
    String url;
    File file;

    public TemplateEntry(TemplateUpdateThread o, ProductGroup p)
    {
        owner = o;
        title = p.getName();
        modified = p.getAvTemplateModified();
        url = p.getAvTemplateUrl();
        file = PdfReaderConfig.templateFile(p.getId());
    }
}
