// Stand-in for the host's source of the streams a user may search.
package org.zennoren.plugins.views.search.rest;

public class PermittedStreams {
}
