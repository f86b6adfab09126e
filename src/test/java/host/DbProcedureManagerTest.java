/*
 * Exercises DbProcedureManager's entry points against two procedures created on the default
 * connection before each test. sp_milefen_user returns one row when its argument is positive and
 * an empty result otherwise, while sp_milefen_touch only sets a session variable and returns no
 * result set. Each test passes an _userId parameter and expects results mapped onto the Row
 * record: a single object or a list, or null and empty lists when there is no row or no result
 * set.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.milefen.database.utils.DbParameters;
import com.milefen.database.utils.DbProcedureManager;
import com.milefen.database.utils.Template;
import com.milefen.model.MilefenConfig;

import java.sql.Types;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * Job 10 on the local MariaDB of application.yml, through the request-scoped bean.
 */
@SpringBootTest(classes = HostApplication.class)
class DbProcedureManagerTest {

    /**
     * The component names match the procedure's column aliases userId and name, and the record's
     * equals lets whole rows be compared.
     */
    record Row(int userId, String name) {
    }

    @Autowired
    MilefenConfig milefenConfig;

    @Autowired
    DbProcedureManager dbProcedureManager;

    @BeforeEach
    void createProcedure() throws Exception {
        // CREATE OR REPLACE makes the setup repeatable before every test; the WHERE clause yields
        // no row for 0 or less.
        new Template().getTemplate(milefenConfig.getDefaultConnection().getProperties()).execute(
                "CREATE OR REPLACE PROCEDURE sp_milefen_user(IN _userId INT) "
                        + "SELECT _userId AS userId, CONCAT('user-', _userId) AS name FROM DUAL WHERE _userId > 0");
        new Template().getTemplate(milefenConfig.getDefaultConnection().getProperties()).execute(
                "CREATE OR REPLACE PROCEDURE sp_milefen_touch(IN _userId INT) SET @milefen_touched = _userId");
    }

    private DbParameters id(int value) {
        // The name matches the procedures' IN parameter _userId, and the value is bound as an
        // integer.
        return new DbParameters("_userId", value, Types.INTEGER);
    }

    @Test
    void procedureWithARow() throws Exception {
        assertEquals(new Row(5, "user-5"), dbProcedureManager.execute("sp_milefen_user", List.of(id(5)), Row.class));
        assertEquals(List.of(new Row(5, "user-5")), dbProcedureManager.getList("sp_milefen_user", Row.class, id(5)));
        assertEquals(List.of(new Row(5, "user-5")), dbProcedureManager.getRecords("sp_milefen_user", List.of(id(5)), Row.class));
        // The raw result of executeProcedure, passed through convertType, gives the same Row as
        // execute.
        assertEquals(new Row(5, "user-5"), dbProcedureManager.convertType(
                dbProcedureManager.executeProcedure("sp_milefen_user", List.of(id(5))), Row.class));
    }

    @Test
    void procedureWithNoRow() throws Exception {
        // An argument of 0 fails the WHERE clause, so the result set is empty and execute gives
        // null.
        assertNull(dbProcedureManager.execute("sp_milefen_user", List.of(id(0)), Row.class));
        assertTrue(dbProcedureManager.getList("sp_milefen_user", Row.class, id(0)).isEmpty());
    }

    @Test
    void procedureWithNoResultSet() throws Exception {
        assertNull(dbProcedureManager.execute("sp_milefen_touch", List.of(id(5)), Row.class));
        assertTrue(dbProcedureManager.getList("sp_milefen_touch", Row.class, id(5)).isEmpty());
    }
}
