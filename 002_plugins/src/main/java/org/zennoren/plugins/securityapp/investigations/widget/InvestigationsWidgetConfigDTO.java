package org.zennoren.plugins.securityapp.investigations.widget;

/**
 * Settings of the investigations widget, registered as a JSON subtype by the investigations module.
 */
public class InvestigationsWidgetConfigDTO {
}
