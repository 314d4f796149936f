/*
 * One part row of a message; read fills it and trims a leading period from cl.
 */
package com.elberen.bt.service.map.provider.mms;

public class MmsPart {
        public String id;
        public String contentType;
        public String attachmentFilename;
        public String text;
        public String cl;
    }
