/*
 * Wraps messages from throwables or plain strings into a list of Error objects, each holding one
 * message, for a JSON error body that is read through the public fields.
 */
package com.dravator.rest.exceptionMappers;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressFBWarnings(value = "URF_UNREAD_PUBLIC_OR_PROTECTED_FIELD", justification = "The unread fields are consumed by the Grizzly framework")
public class ErrorResponse {
	public List<Error> errors;
	
	/**
	 * The stream is collected here, so a stream passed to the Stream overloads is consumed and
	 * cannot be reused.
	 */
	private ErrorResponse(final Stream<Error> errors) {
		this.errors = errors.collect(Collectors.toList());
	}
	
	public static ErrorResponse fromThrowables(final Throwable... throwables) {
		return fromThrowables(Stream.of(throwables));
	}
	
	/**
	 * Uses getMessage, so a throwable without a message yields an Error whose message is null.
	 */
	public static ErrorResponse fromThrowables(final Stream<Throwable> throwables) {
		return fromErrors(throwables.map(Throwable::getMessage).map(m -> new Error(m))); 
	}
		
	public static ErrorResponse fromErrorMessages(final String... errorMessages) {
		return fromErrorMessages(Stream.of(errorMessages));
	}
	
	public static ErrorResponse fromErrorMessages(final Stream<String> errorMessages) {
		return fromErrors(errorMessages.map(errorMessage -> new Error(errorMessage)));
	}
	
	private static ErrorResponse fromErrors(final Stream<Error> errors) {
		return new ErrorResponse(errors);
	}

	public static class Error {
		public String message;
		
		private Error(final String message) {
			this.message = message;
		}
	}
}
