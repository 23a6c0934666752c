/*
 * Immutable outsourcing price row whose identity is all of its fields, so identical rows collapse
 * into one when gathered in hash-based collections. kind separates header prices (1) from entry
 * prices (2) and counts toward equality.
 */
package kd.macc.cad.common.dto;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

/**
 * 委外价格：kind 1 表头价格，2 分录价格。按值比较，同一价格只在集合中出现一次。
 */
public class OutSourcePrice {

	/**
	 * Part of equality and the hash, but there is no getter for it.
	 */
	private final long material;

	private final int kind;

	private final Long element;

	private final Long subElement;

	private final BigDecimal price;

	private final Date effectDate;

	private final Date expDate;

	private final String keycol;

	private final Long keycolid;

	public OutSourcePrice(long material, int kind, Long element, Long subElement, BigDecimal price, Date effectDate,
			Date expDate, String keycol, Long keycolid) {
		this.material = material;
		this.kind = kind;
		this.element = element;
		this.subElement = subElement;
		this.price = price;
		this.effectDate = effectDate;
		this.expDate = expDate;
		this.keycol = keycol;
		this.keycolid = keycolid;
	}

	public Long getElement() {
		return element;
	}

	public Long getSubElement() {
		return subElement;
	}

	public BigDecimal getPrice() {
		return price;
	}

	public Date getEffectDate() {
		return effectDate;
	}

	public Date getExpDate() {
		return expDate;
	}

	public String getKeycol() {
		return keycol;
	}

	public Long getKeycolid() {
		return keycolid;
	}

	/**
	 * Two prices are equal only if all nine fields match. Nullable fields go through
	 * Objects.equals, so two nulls count as equal. BigDecimal equality also compares scale, so 1.0
	 * and 1.00 differ.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof OutSourcePrice)) {
			return false;
		}
		OutSourcePrice other = (OutSourcePrice) obj;
		return material == other.material && kind == other.kind && Objects.equals(element, other.element)
				&& Objects.equals(subElement, other.subElement) && Objects.equals(price, other.price)
				&& Objects.equals(effectDate, other.effectDate) && Objects.equals(expDate, other.expDate)
				&& Objects.equals(keycol, other.keycol) && Objects.equals(keycolid, other.keycolid);
	}

	@Override
	public int hashCode() {
		// Hashes the same nine fields that equals compares, so equal prices always land in the
		// same bucket.
		return Objects.hash(material, kind, element, subElement, price, effectDate, expDate, keycol, keycolid);
	}
}
