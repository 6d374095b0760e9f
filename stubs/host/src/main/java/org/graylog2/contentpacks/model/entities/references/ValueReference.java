// Stand-in for the host's value of a content-pack parameter.
package org.graylog2.contentpacks.model.entities.references;

public class ValueReference {
}
