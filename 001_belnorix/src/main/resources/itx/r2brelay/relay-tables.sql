-- Tables of the relay server (itx.r2brelay): the clients that may connect and their routes.
CREATE TABLE IF NOT EXISTS relay_client (
    relay_client_id INT PRIMARY KEY AUTO_INCREMENT,
    relay_name VARCHAR(128) NOT NULL UNIQUE,
    relay_alias VARCHAR(128),
    relay_password VARCHAR(255),
    hosted BOOLEAN NOT NULL DEFAULT FALSE,
    last_connection DATETIME
);

CREATE TABLE IF NOT EXISTS relay_route (
    relay_route_id INT PRIMARY KEY AUTO_INCREMENT,
    relay_client_id INT NOT NULL,
    route_url VARCHAR(255)
);
