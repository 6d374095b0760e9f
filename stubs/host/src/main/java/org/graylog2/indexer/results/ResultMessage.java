// Stand-in for the host's search hit: the message and the index it was found in.
package org.graylog2.indexer.results;

import org.graylog2.plugin.Message;

public class ResultMessage {
    private final Message message;
    private final String index;

    public ResultMessage(Message message, String index) {
        this.message = message;
        this.index = index;
    }

    public Message getMessage() {
        return message;
    }

    public String getIndex() {
        return index;
    }
}
