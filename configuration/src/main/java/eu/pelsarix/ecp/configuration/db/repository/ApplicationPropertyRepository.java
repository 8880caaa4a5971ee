package eu.pelsarix.ecp.configuration.db.repository;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

/**
 * Repository of the application properties stored in the database.
 */
public interface ApplicationPropertyRepository extends JpaRepository<ApplicationPropertyEntity, String> {

	/**
	 * The key is the identifier, so this finds at most one row, and empty when none.
	 */
	Optional<ApplicationPropertyEntity> findByKey(String key);

	List<ApplicationPropertyEntity> findAllByKeyStartingWith(String keyPrefix);
}
