// Stand-in for the Adjust attribution SDK: the response handed to OnFinishedListener (never sent).
package com.adjust.sdk;

public class ResponseData {
}
