package com.obtevia.enigma.model;

import com.obtevia.enigma.entity.PumpQuantityData;

/**
 * Accel enrichment chart: enrichment (0 to 100) by throttle position.
 */
public class AccelEnrichmentModel extends QuantityChartModel {
	public AccelEnrichmentModel(PumpQuantityData[] datas) {
		super(datas, 0, 100);
	}
}
