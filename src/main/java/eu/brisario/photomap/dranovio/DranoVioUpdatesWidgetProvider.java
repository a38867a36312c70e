package eu.brisario.photomap.dranovio;

import app.clock.DigitalClockWidget;

/**
 * Clock widget tied to DranoVioQuickSettingsActivity; DranoVioService refreshes it with UPDATE
 * broadcasts.
 */
public class DranoVioUpdatesWidgetProvider extends DigitalClockWidget {
    public DranoVioUpdatesWidgetProvider() {
        super(DranoVioQuickSettingsActivity.class);
    }
}
