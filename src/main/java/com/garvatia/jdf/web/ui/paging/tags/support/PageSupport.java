/*
 * A JSP tag base class that adds nothing to TagSupport.
 */
package com.garvatia.jdf.web.ui.paging.tags.support;

import javax.servlet.jsp.tagext.TagSupport;

public class PageSupport extends TagSupport {
}
