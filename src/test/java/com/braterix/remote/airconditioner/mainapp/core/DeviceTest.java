package com.braterix.remote.airconditioner.mainapp.core;

import com.braterix.remote.airconditioner.AmbiApplication;
import com.braterix.remote.airconditioner.mainapp.dashboard.main.RayMenuController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/**
 * The comfort level the dashboard shows rests on the humidex of the unit's two readings.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

    @Test
    public void humidexTakesTemperatureThenHumidityInEitherArrivalOrder() {
        Device first = AmbiApplication.getInstance().getAppDataManager().getController("unit-a");
        first.setTemperature(30);
        first.setHumidity(50);
        Device second = AmbiApplication.getInstance().getAppDataManager().getController("unit-b");
        second.setHumidity(50);
        second.setTemperature(30);

        // 30 °C at 50 % feels like about 36.2 °C.
        assertEquals(36.2, first.getHumidex(), 0.1);
        assertEquals(36.2, second.getHumidex(), 0.1);
    }

    @Test
    public void aHumidexOnTheLastStepOfTheScaleSelectsThatStep() {
        // The scale a feedback on the first step at humidex 38 stores, 1.5 apart.
        double[] scale = {38, 36.5, 35, 33.5, 32, 30.5, 29};
        assertEquals(6, RayMenuController.findScaleIndex(29, scale));
    }
}
