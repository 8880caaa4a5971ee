/*
 * Maps one row of the application_property table, with the key as its primary key. A JPA lifecycle
 * callback stamps the modification time each time JPA inserts or updates the row.
 */
package eu.pelsarix.ecp.configuration.db.repository;

import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

/**
 * Application property stored in the database, with the date of its last modification.
 */
@Entity
@Table(name = "application_property")
public class ApplicationPropertyEntity {

	@Id
	@Column(name = "prop_key")
	private String key;

	@Column(name = "prop_value")
	private String value;

	@Column(name = "modified_date")
	private LocalDateTime modifiedDate;

	protected ApplicationPropertyEntity() {
		// for JPA
	}

	public ApplicationPropertyEntity(String key) {
		this.key = key;
	}

	/**
	 * JPA calls this before an insert and before an update, so modifiedDate follows the latest
	 * write. It reads the JVM's local clock, not the database's.
	 */
	@PrePersist
	@PreUpdate
	void updateModifiedDate() {
		modifiedDate = LocalDateTime.now();
	}

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public LocalDateTime getModifiedDate() {
		return modifiedDate;
	}

	@Override
	public String toString() {
		return "ApplicationPropertyEntity[" + key + "=" + value + "]";
	}
}
