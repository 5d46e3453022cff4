/*
 * Plain stand-in of the host platform, written so that the plug-ins run here: the records a list
 * shows.
 */
package kd.bos.list;

import java.util.ArrayList;

public class LinkQueryPkIdCollection extends ArrayList<LinkQueryPkId> {
    private static final long serialVersionUID = 1L;
}
