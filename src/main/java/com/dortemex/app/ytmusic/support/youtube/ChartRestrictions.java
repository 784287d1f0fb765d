/*
 * Binds the list of chart periods from a JSON response and turns each into the domain Period,
 * tagging it with a country the caller supplies, since the period data carries no country.
 */
package com.dortemex.app.ytmusic.support.youtube;

import com.dortemex.app.ytmusic.domain.Period;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data@JsonIgnoreProperties(ignoreUnknown = true)
public class ChartRestrictions implements Serializable {
    private static final long serialVersionUID = 4071993022683925234L;

    private List<ChartPeriod> chartPeriods;

    @Data@JsonIgnoreProperties(ignoreUnknown = true)
    public static class ChartPeriod implements Serializable {
        private static final long serialVersionUID = -3141322445092842160L;

        private String id;
        private String startTime;
        private String endTime;

        /**
         * Builds a new Period on every call, copying id, start time and end time as the unparsed
         * strings received.
         */
        public Period convert(String country) {
            Period period = new Period();

            period.setEntityId(this.id);
            period.setStartTime(this.startTime);
            period.setEndTime(this.endTime);
            period.setCountry(country);

            return period;
        }
    }
}
