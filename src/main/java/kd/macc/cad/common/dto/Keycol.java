/*
 * Immutable pair of a dimension key string and the id of its stored cad_keycol record, as
 * CalcKeyHelper.getCalcKey returns it.
 */
package kd.macc.cad.common.dto;

/**
 * 核算维度键：键值及其 id
 */
public class Keycol {

	private final Long id;

	private final String keycol;

	public Keycol(Long id, String keycol) {
		this.id = id;
		this.keycol = keycol;
	}

	public Long getId() {
		return id;
	}

	public String getKeycol() {
		return keycol;
	}
}
