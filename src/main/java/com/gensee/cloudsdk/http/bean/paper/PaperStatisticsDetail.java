/*
 * An empty class with no members and no data.
 */
package com.gensee.cloudsdk.http.bean.paper;

public class PaperStatisticsDetail {
}
