package sb.exim;

/**
 * Maps the book XML of SEF version 13.
 */
public class ImportMapper13 extends ImportMapper {
}
