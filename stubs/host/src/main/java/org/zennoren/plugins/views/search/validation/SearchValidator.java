// Stand-in for the host's type of checks that searches pass before they run.
package org.zennoren.plugins.views.search.validation;

public interface SearchValidator {
}
