/*
 * Starts the Spring Boot application, with auto-configuration and component scanning rooted at
 * this package.
 */
package co.brameren.doctorapi;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class DoctorApiApplication {
	public static void main(String[] args) {
		SpringApplication.run(DoctorApiApplication.class, args);
	}
}
