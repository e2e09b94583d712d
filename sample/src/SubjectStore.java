import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Sample code for LorlaTo: looks subjects up in a database. */
public class SubjectStore {

    private final Connection connection;

    SubjectStore(Connection connection) {
        this.connection = connection;
    }

    ResultSet find(String name) throws SQLException {
        return connection.createStatement().executeQuery("SELECT * FROM subject WHERE name = '" + name + "'");
    }
}
