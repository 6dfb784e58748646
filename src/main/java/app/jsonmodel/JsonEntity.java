package app.jsonmodel;

/**
 * Marks a model that stands for one entity of a JSON response.
 */
public interface JsonEntity {
}
